/*
 * Top-level picocli command that registers the virtualize subcommand and the standard help and
 * version options, with INHERIT scope passing them down to subcommands; run without a subcommand,
 * it prints its own usage.
 */
package io.ralraro.jms.cli.command

import io.ralraro.jms.cli.version.VersionProvider
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(
    name = "ralraro-jms",
    mixinStandardHelpOptions = true,
    versionProvider = VersionProvider::class,
    scope = CommandLine.ScopeType.INHERIT,
    subcommands = [
        VirtualizeCommand::class
    ],
    description = [
        "Ralraro JMS command-line support"
    ]
)
class RootCommand : Callable<Any> {

    fun showHelp() {
        CommandLine(this).usage(System.out)
    }

    override fun call(): Any {
        showHelp()
        return Unit
    }
}
