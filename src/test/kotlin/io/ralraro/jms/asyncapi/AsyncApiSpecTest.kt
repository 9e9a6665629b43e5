/*
 * Checks how AsyncApiSpec builds channel patterns from a spec file. The publish message on both
 * channels is found through components messages, and its pattern checks the JSON payload's field
 * types. A payload type with no known pattern makes buildChannels throw a ContractException.
 */
package io.ralraro.jms.asyncapi

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AsyncApiSpecTest {
    @Test
    fun `a message reference and a payload reference both resolve through components messages`() {
        val channels = AsyncApiSpec("src/test/resources/invoices.yaml").buildChannels()
        listOf("invoices", "refunds").forEach { channel ->
            val pattern = channels.getValue(channel).operationPatterns.getValue("publish").pattern
            // Parses the text with the channel's own pattern, then matches the parsed tree against
            // that same pattern. A quoted "7" still parses as a JSON object, so it is the number
            // check on the field that fails.
            val matches = { text: String -> pattern.matches(pattern.parse(text, Resolver()), Resolver()) }
            assertEquals(Result.Success, matches("""{"number":7,"paid":true}"""), channel)
            assertTrue(matches("""{"number":"7","paid":true}""") is Result.Failure, channel)
        }
    }

    @Test
    fun `a payload type with no pattern is refused`() {
        val spec = File.createTempFile("dates", ".yaml").apply {
            // The spec goes into a temporary file, so only this test sees the unsupported date
            // type, and the error text is compared whole.
            writeText("asyncapi: '2.6.0'\ninfo: {title: D, version: '1'}\nchannels:\n  dates:\n    publish:\n      message:\n        payload: {type: date}\n")
        }
        val error = assertThrows(ContractException::class.java) { AsyncApiSpec(spec.path).buildChannels() }
        assertEquals("Type: date is not supported as of now", error.errorMessage)
    }
}
