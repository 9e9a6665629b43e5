/*
 * Compares the expected message count for each channel with the recorded counts and turns each
 * mismatch into a readable error. buildResult runs the expectation check and then the
 * unexpected-channel check, collecting strings in errors. describeMismatch picks its wording from
 * how many invalid messages the channel saw.
 */
package io.ralraro.jms.stub

import io.ralraro.jms.server.JmsMessageError
import io.ralraro.jms.models.Expectation
import io.ralraro.jms.models.VerificationResult

class VerificationEvaluator(
    private val expectations: List<Expectation>,
    private val channelCounts: Map<String, Int>,
    private val invalidMessages: List<JmsMessageError>
) {
    /**
     * Grows with every buildResult call on the same instance.
     */
    private val errors = mutableListOf<String>()

    fun buildResult(): VerificationResult {
        if (hasNoExpectations()) {
            return VerificationResult(
                false,
                listOf("Verification error: No expectations were set for verification.")
            )
        }

        checkCounts()
        checkUnexpectedChannels()

        return if (errors.isEmpty()) {
            VerificationResult(true)
        } else {
            VerificationResult(false, errors)
        }
    }

    /**
     * This is true only when both are empty, so messages with no expectations still reach
     * checkUnexpectedChannels and fail there.
     */
    private fun hasNoExpectations(): Boolean =
        expectations.isEmpty() && channelCounts.isEmpty()

    private fun checkCounts() {
        expectations.forEach { expectation ->
            val expected = expectation.count
            // A channel that never received a message counts as 0, so an expectation of 0 for it
            // passes.
            val actual = channelCounts[expectation.channel] ?: 0

            if (expected != actual) {
                errors += describeMismatch(expected, actual, expectation.channel)
            }
        }
    }

    private fun checkUnexpectedChannels() {
        channelCounts.forEach { (channel, actual) ->
            val expected = expectations.any { it.channel == channel }

            if (!expected) {
                // A channel that received messages but has no expectation is reported as expecting
                // 0.
                errors += describeMismatch(0, actual, channel)
            }
        }
    }

    private fun countInvalidOnChannel(channel: String): Int {
        return invalidMessages.count { it.jmsMessage.channel == channel }
    }

    /**
     * Zero or negative gives "no messages", 1 gives the singular, and anything else the plural.
     */
    private fun describeCount(n: Int): String {
        if (n <= 0) {
            return "no messages"
        }
        return if (n == 1) {
            "$n message"
        } else {
            "$n messages"
        }
    }

    private fun describeMismatch(expected: Int, actual: Int, channel: String): String {
        val invalid = countInvalidOnChannel(channel)

        // Take expected 2, actual 1 and 3 invalid messages on the channel: the second branch
        // reports 2 expected, 1 valid and 3 invalid. With actual 0 and some invalid messages, the
        // last branch applies.
        return when {
            invalid == 0 -> describeChannelMismatch(expected, actual, channel)
            actual > 0 -> describeSchemaMismatch(expected, actual, invalid, channel)
            else -> describeInvalidSchema(expected, invalid, channel)
        }
    }

    private fun describeChannelMismatch(expected: Int, actual: Int, channel: String): String {
        return "Expected ${describeCount(expected)} on channel: $channel, " +
                "but received ${describeCount(actual)}"
    }

    private fun describeSchemaMismatch(
        expected: Int,
        actual: Int,
        invalid: Int,
        channel: String
    ): String {
        return "Expected ${describeCount(expected)} on channel: $channel, " +
                "but received ${describeCount(actual)} with valid schema and " +
                "${describeCount(invalid)} with invalid schema"
    }

    private fun describeInvalidSchema(expected: Int, invalid: Int, channel: String): String {
        return "Expected ${describeCount(expected)} on channel: $channel, " +
                "but received ${describeCount(invalid)} with invalid schema"
    }
}
