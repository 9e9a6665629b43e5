/*
 * Stand-in for the maker's utilities: process exit, uncaught exception reporting, readable
 * exception messages and the contract paths listed in the configuration file.
 */
package io.ralraro.core.utilities

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import java.io.File
import kotlin.system.exitProcess

object SystemExit {
    fun exitWith(code: Int): Nothing = exitProcess(code)
}

class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) = consoleLog(e)
}

/** The messages of the exception and each of its causes, outermost first. */
fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause }
        .map { (it as? ContractException)?.errorMessage ?: it.message ?: it.javaClass.name }
        .distinct()
        .joinToString(": ")

class ContractSource(val stubContracts: List<String>)

data class ContractPathData(val path: String)

/**
 * Reads {"sources": [{"stubContracts": ["a.yaml"]}]} from configFileName; each path is taken
 * relative to the configuration file. The stand-in reads local files only, so workingDirectory,
 * where sources would be checked out, is not used.
 */
fun contractFilePathsFrom(
    configFileName: String,
    workingDirectory: String,
    selector: (ContractSource) -> List<String>
): List<ContractPathData> {
    val configFile = File(configFileName).absoluteFile
    if (!configFile.isFile)
        throw ContractException("Configuration file $configFileName was not found in ${configFile.parent}")

    val sources = ObjectMapper().readTree(configFile)["sources"] ?: return emptyList()
    return sources.flatMap { source ->
        selector(ContractSource(source["stubContracts"]?.map { it.asText() } ?: emptyList()))
    }.map { ContractPathData(configFile.parentFile.resolve(it).path) }
}
