/*
 * Entry point: hands the command-line arguments straight to CliLauncher.run.
 */
package io.ralraro.jms

import io.ralraro.jms.cli.CliLauncher

class Application {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            CliLauncher.run(args)
        }
    }
}
