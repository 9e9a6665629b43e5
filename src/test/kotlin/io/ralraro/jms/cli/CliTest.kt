/*
 * Runs the command line end to end in a child JVM that uses this test's classpath. It checks the
 * usage, help and version output, and that virtualize starts listeners for each spec path it is
 * given, or else for those listed in ralraro.json. It also checks that the process keeps running
 * after the licence check refuses a received message.
 */
package io.ralraro.jms.cli

import io.ralraro.jms.ORDERS_SPEC
import io.ralraro.jms.awaitText
import io.ralraro.jms.freePort
import io.ralraro.jms.send
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs the program as its own process, since CliLauncher ends with System.exit. */
class CliTest {
    private class Cli(dir: File, vararg args: String) : AutoCloseable {
        val process: Process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "io.ralraro.jms.Application", *args
        ).directory(dir).redirectErrorStream(true).start()
        private val output = StringBuffer()

        init {
            // A daemon thread drains the merged stdout and stderr line by line into a
            // StringBuffer. That buffer is synchronized, so output() can read it from the test
            // thread while lines are still arriving.
            Thread { process.inputStream.bufferedReader().forEachLine { output.appendLine(it) } }.apply { isDaemon = true }.start()
        }

        fun output(): String = output.toString()

        override fun close() {
            // Kills the child and waits for it to end, so a virtualize server left running does
            // not keep holding its port.
            process.destroyForcibly().waitFor()
        }
    }

    private val here = File("").absoluteFile

    /**
     * Waits up to 30 seconds for the child to exit on its own, then checks the exit code, using
     * the output as the failure message.
     */
    private fun finish(vararg args: String, dir: File = here, exitCode: Int = 0): String = Cli(dir, *args).use {
        assertTrue(it.process.waitFor(30, TimeUnit.SECONDS))
        assertEquals(exitCode, it.process.exitValue(), it.output())
        it.output()
    }

    @Test
    fun `no arguments print the usage, and help and version keep working`() {
        val usage = finish()
        assertTrue("Usage: ralraro-jms" in usage && "virtualize" in usage, usage)
        assertTrue("Start JMS mock server" in finish("--help"))
        val version = finish("--version")
        assertTrue("Ralraro-Core Version: " in version && "Ralraro-JMS Version: v0.6.1" in version, version)
    }

    @Test
    fun `virtualize starts every spec, skips what is not one, and survives the licence refusal`() {
        val port = freePort()
        Cli(here, "virtualize", "--specification", ORDERS_SPEC, "--specification", "src/test/resources/invoices.yaml",
            "--specification", "pom.xml", "--host", "localhost", "--port", "$port").use { cli ->
            assertTrue(awaitText(cli::output, "JMS mock is now running."), cli.output())
            listOf("Ignoring pom.xml as it is not an async api spec", "Started listening on channel: orders",
                "Started listening on channel: invoices").forEach { assertTrue(it in cli.output(), it) }

            send(port, "orders", """{"id":"A1"}""")
            // The message arrives asynchronously, so the refusal is polled for. The received text
            // is logged before the refusal, and the process must still be alive after it.
            assertTrue(awaitText(cli::output, "No valid licence for JMS"), cli.output())
            assertTrue("Ralraro received a message on channel: orders: {\"id\":\"A1\"}" in cli.output())
            assertTrue(cli.process.isAlive)
        }
    }

    @Test
    fun `virtualize without a specification reads ralraro json, and names it when missing`() {
        // Run from the project directory, the ralraro.json there lists the orders spec. In an
        // empty temporary directory no config exists, so the process exits with code 1 before
        // starting any listener.
        Cli(here, "virtualize", "--port", "${freePort()}").use { cli ->
            assertTrue(awaitText(cli::output, "Started listening on channel: orders"), cli.output())
        }

        val empty = Files.createTempDirectory("no-config").toFile()
        val output = finish("virtualize", dir = empty, exitCode = 1)
        assertTrue("ralraro.json was not found" in output, output)
        assertFalse("Started listening" in output)
    }
}
