/*
 * Stand-in for the maker's logging helpers: debug goes to SLF4J, errors to the console.
 */
package io.ralraro.core.log

import io.ralraro.core.utilities.exceptionCauseMessage
import org.slf4j.Logger
import org.slf4j.LoggerFactory

val logger: Logger = LoggerFactory.getLogger("io.ralraro")

fun consoleLog(e: Throwable) {
    System.err.println(exceptionCauseMessage(e))
}
