/*
 * Starts a real stub and mock on a free port. One test waits for the stub's queue list, resets the
 * stub and stops it. The other sends an ObjectMessage holding a map through ActiveMQ and checks
 * that it is logged as pretty-printed JSON but not recorded, because the licence check refuses it.
 */
package io.ralraro.jms.stub

import io.ralraro.jms.ORDERS_SPEC
import io.ralraro.jms.awaitText
import io.ralraro.jms.captureOut
import io.ralraro.jms.freePort
import io.ralraro.jms.mock.JmsMock
import io.ralraro.jms.send
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JmsStubServerTest {
    @Test
    fun `a started stub lists its queues, also after a reset, and stops`() {
        val stub = JmsStub.factory.createFromContractPaths(listOf(ORDERS_SPEC), "localhost", freePort())
        stub.start()
        try {
            // Polls, up to five seconds, because the queues may show up only after start has
            // returned.
            assertTrue(awaitText({ stub.getChannels().toString() }, "order-events", 5_000))
            stub.reset()
            assertEquals(setOf("orders", "order-events"), stub.getChannels().toSet())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun `an object message sent to a mock made from ralraro json is refused by the licence check`() {
        val port = freePort()
        val mock = JmsMock.create("localhost", port)
        mock.start()
        try {
            captureOut { output ->
                send(port, "orders", hashMapOf("id" to "A1"))
                assertTrue(awaitText(output, "No valid licence for JMS"), output())
                assertTrue("Ralraro received a message on channel: orders: {\n  \"id\" : \"A1\"\n}" in output(), output())
            }
            // The refused message was never recorded, so the query finds no match and verification
            // reports that no expectations were set.
            assertFalse(mock.objectMessageReceivedOnChannel("orders", mapOf("id" to "A1")))
            assertEquals(listOf("Verification error: No expectations were set for verification."), mock.verifyExpectations().errors)
        } finally {
            mock.stop()
        }
    }
}
