/*
 * Implements the virtualize subcommand. picocli fills host, port and specifications from the
 * options, then call runs execute, which settles the specification paths, builds a JMS stub from
 * them through JmsStub.factory and starts it. Once the stub has started, the method never returns;
 * any error during startup is logged and ends the process with exit code 1.
 */
package io.ralraro.jms.cli.command

import io.ralraro.core.configFileName
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.jms.stub.JmsStub
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(name = "virtualize", description = ["Start JMS mock server"], mixinStandardHelpOptions = true)
class VirtualizeCommand : Callable<Any> {
    @CommandLine.Option(
        names = ["--host"],
        description = ["The host to bind to"],
        required = false,
        defaultValue = "localhost",
    )
    var host: String = "localhost"

    @CommandLine.Option(
        names = ["--port"],
        description = ["The port to bind to"],
        required = false,
        defaultValue = "9092",
    )
    var port: Int = 9092

    @CommandLine.Option(
        names = ["--specification"],
        description = ["The list of JMS specifications"],
        required = false,
    )
    /**
     * Left empty unless --specification is given; an empty list makes execute discover contract
     * paths instead.
     */
    var specifications: List<String> = mutableListOf()

    fun execute() {
        try {
            println("Starting JMS mock..")
            // Replaced before use, so the stub receives either the given paths or the discovered
            // ones.
            specifications = resolveSpecifications()
            JmsStub.factory
                .createFromContractPaths(specifications, host, port)
                .start()
            println("JMS mock is now running.")
            // Keep the process alive while the mock is running
            while (true) {}
        } catch (e: Throwable) {
            consoleLog(e)
            SystemExit.exitWith(1)
        }
    }

    private fun resolveSpecifications(): List<String> {
        return specifications.ifEmpty { discoverContractPaths() }
    }

    private fun discoverContractPaths(): List<String> {
        // Reads the stub contracts of each contract source found through the config file name and
        // .ralraro, and keeps only each contract's path.
        return contractFilePathsFrom(configFileName, ".ralraro") { contractSource ->
            contractSource.stubContracts
        }.map { data ->
            data.path
        }
    }

    override fun call(): Any {
        execute()
        return Unit
    }
}
