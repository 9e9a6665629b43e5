/*
 * Feeds messages straight into ChannelMessageHandler, with no broker, and checks how the orders
 * spec sorts them into valid and invalid messages. It also covers how expectations are verified
 * against those counts and how the mock's queries, printing, waiting and reset behave. The stub
 * and mock are instance fields, and JUnit makes a new instance per test, so each test starts with
 * an empty record.
 */
package io.ralraro.jms.stub

import io.ralraro.core.pattern.ContractException
import io.ralraro.jms.ORDERS_SPEC
import io.ralraro.jms.captureOut
import io.ralraro.jms.mock.JmsMock
import io.ralraro.jms.models.Expectation
import io.ralraro.jms.server.JmsMessage
import io.ralraro.jms.server.MessageRecorder
import jakarta.jms.Message
import org.apache.activemq.command.ActiveMQObjectMessage
import org.apache.activemq.command.ActiveMQTextMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Starts behind the licence check: messages reach ChannelMessageHandler as the server hands them
 * on, and are recorded through the mock's own calls, all but addToHistory, which holds the check.
 */
class RecordingTest {
    private val stub = JmsStub.factory.createFromContractPaths(listOf(ORDERS_SPEC))
    private val mock = JmsMock(stub)
    private val recorder = object : MessageRecorder by mock {
        override fun addToHistory(jmsMessage: JmsMessage) {}
    }

    /**
     * Takes the channel's publish pattern from the first contract. A channel without one passes
     * null, and the handler records the message as invalid with no message schema found.
     */
    private fun receive(channel: String, message: Message) =
        ChannelMessageHandler(recorder, stub.contracts[0].getValue(channel).operationPatterns["publish"]?.pattern)
            .onMessage(channel, message)

    private fun receive(channel: String, text: String) = receive(channel, ActiveMQTextMessage().apply { this.text = text })

    private fun errors() = stub.invalidMessages.map { it.errorMessage }

    private fun expect(vararg expectations: Pair<String, Int>): List<String> {
        mock.setExpectations(expectations.map { Expectation(it.first, it.second) })
        // Reduces the verdict to ["success"] or its error strings, so each check is a single
        // assertEquals.
        return mock.verifyExpectations().let { if (it.success) listOf("success") else it.errors }
    }

    @Test
    fun `received messages are sorted into valid and invalid with a readable error`() {
        receive("orders", """{"id":"A1","total":9.5,"items":[{"sku":"S1","quantity":2}]}""")
        // An object message holding a map is recorded as pretty-printed JSON, as the second valid
        // value shows.
        receive("orders", ActiveMQObjectMessage().apply { `object` = hashMapOf("id" to "A2") })
        receive("orders", "not json")
        receive("orders", """{"total":1}""")
        // The failure path names both the index and the key: the second item's sku is the number
        // 5.
        receive("orders", """{"id":"A3","items":[{"sku":"S1"},{"sku":5}]}""")
        receive("order-events", "shipped")

        assertEquals(listOf("""{"id":"A1","total":9.5,"items":[{"sku":"S1","quantity":2}]}""", "{\n  \"id\" : \"A2\"\n}"),
            stub.validMessages.map { it.value })
        assertEquals(listOf(
            "Expected json object, but could not parse: not json",
            ">> id\nExpected key named \"id\" was missing",
            ">> items[1].sku\nExpected string, actual was 5",
            "Could not find a message schema for channel order-events"
        ), errors())
    }

    @Test
    fun `expectations on unknown channels are refused and the verdict names each mismatch`() {
        assertEquals(listOf("Verification error: No expectations were set for verification."), expect())
        assertEquals(listOf("Expected 2 messages on channel: orders, but received no messages"), expect("orders" to 2))
        // An unknown channel makes setExpectations throw, and verification still fails afterwards.
        val refused = assertThrows(ContractException::class.java) { expect("orders" to 1, "nowhere" to 1) }
        assertEquals("The following channels (\"nowhere\") were not found in any specification", refused.errorMessage)
        assertFalse(mock.verifyExpectations().success)

        receive("orders", """{"id":"A1"}""")
        assertEquals(listOf("success"), expect("orders" to 1))
        assertEquals(listOf("Expected no messages on channel: orders, but received 1 message"), expect("order-events" to 0))
        receive("orders", """{"id":"A2"}""")
        assertEquals(listOf("Expected 1 message on channel: orders, but received 2 messages"), expect("orders" to 1))
        receive("orders", "{}")
        // Valid and invalid counts are reported separately here because "{}" lacks the required
        // id. Two valid messages plus one invalid one do not meet an expectation of 3.
        assertEquals(listOf("Expected 3 messages on channel: orders, but received 2 messages with valid schema and 1 message with invalid schema"),
            expect("orders" to 3))
        receive("order-events", "shipped")
        // Only order-events is reported. Orders now holds 2 valid messages and 1 invalid one, and
        // its expectation of 2 passes, so only valid messages count toward a match.
        assertEquals(listOf("Expected 1 message on channel: order-events, but received 1 message with invalid schema"),
            expect("orders" to 2, "order-events" to 1))
    }

    @Test
    fun `queries answer for recorded valid messages, and reset clears them`() {
        receive("orders", """{"id":"A1","items":[{"sku":"S1"}]}""")
        receive("orders", """{"total":1}""")

        // Queries search only recorded valid messages, so {"total":1} is not found even though it
        // was received.
        assertTrue(mock.textMessageReceivedOnChannel("orders", """{"id":"A1","items":[{"sku":"S1"}]}"""))
        assertFalse(mock.textMessageReceivedOnChannel("orders", """{"total":1}"""))
        // Object queries compare content, not key order: the map lists items before id and still
        // matches the recorded JSON.
        assertTrue(mock.objectMessageReceivedOnChannel("orders", mapOf("items" to listOf(mapOf("sku" to "S1")), "id" to "A1")))
        assertFalse(mock.objectMessageReceivedOnChannel("orders", mapOf("id" to "A2")))
        assertThrows(ContractException::class.java) { mock.objectMessageReceivedOnChannel("nowhere", mapOf("id" to "A1")) }

        val printed = captureOut { stub.printMessages(); it() }
        assertTrue(printed.contains("Valid Messages:\nJmsMessage(channel=orders") && printed.contains("Invalid Messages:\nJmsMessageError("), printed)

        val started = System.currentTimeMillis()
        // awaitMessages takes about five seconds here. The 4.9 to 8 second bounds allow for
        // scheduling delay.
        mock.awaitMessages()
        assertTrue(System.currentTimeMillis() - started in 4_900..8_000)

        mock.setExpectations(listOf(Expectation("orders", 1)))
        // Reset clears both message lists and the expectations set just before it, so verification
        // again reports that none were set.
        stub.reset()
        assertTrue(stub.validMessages.isEmpty() && stub.invalidMessages.isEmpty())
        assertEquals(listOf("Verification error: No expectations were set for verification."), mock.verifyExpectations().errors)
    }
}
