package io.ralraro.jms

import java.util.logging.LogManager
import org.slf4j.bridge.SLF4JBridgeHandler

/**
 * Routes java.util.logging (JUL) records through SLF4J.
 *
 * Resets the JUL configuration, removes the handlers of the JUL root logger
 * and installs the SLF4JBridgeHandler, which redirects JUL records to SLF4J.
 */
object JULForwarder {
    fun forward() {
        LogManager.getLogManager().reset()
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}
