/*
 * Starts the command-line program by setting the picocli usage width, routing JUL logs to SLF4J
 * and installing a default uncaught-exception handler, then building the picocli command tree from
 * RootCommand. It prints a version banner unless the arguments ask for the version, runs the
 * command and ends the process with the command's exit code.
 */
package io.ralraro.jms.cli

import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.jms.JULForwarder
import io.ralraro.jms.cli.command.RootCommand
import picocli.CommandLine

class CliLauncher {
    companion object {
        @JvmStatic
        fun run(args: Array<String>) {
            configureUsageWidth()
            forwardJulLogs()
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())
            val commandLine = CommandLine(RootCommand())

            // picocli prints the version itself when -V/--version is given
            var showStandardVersion = true
            // A single -V or --version anywhere in the arguments suppresses the banner, so the
            // version is not printed twice; for example, [virtualize, -V] skips it.
            for (arg in args) {
                if (arg == "-V" || arg == "--version") {
                    showStandardVersion = false
                    break
                }
            }
            if (showStandardVersion) {
                print("Ralraro Arazzo Version: ")
                commandLine.printVersionHelp(System.out)
                println()
            }

            // The exit code from picocli is passed on to SystemExit, so a failure in parsing or in
            // the command reaches the caller.
            val exitCode = commandLine.execute(*args)
            SystemExit.exitWith(exitCode)
        }

        private fun forwardJulLogs() {
            JULForwarder.forward()
        }

        private fun configureUsageWidth() {
            System.setProperty("picocli.usage.width", "auto")
        }
    }
}
