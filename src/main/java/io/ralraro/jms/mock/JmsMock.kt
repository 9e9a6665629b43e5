/*
 * Wraps a JmsStub in a test-facing API and passes every call straight through to it. The companion
 * builds the stub either from contract file paths or from configuration, and both default to
 * localhost port 9127. It is also a MessageRecorder, so recording calls made on this object go
 * into the same stub that later answers verification queries.
 */
package io.ralraro.jms.mock

import io.ralraro.jms.stub.JmsStub
import io.ralraro.jms.server.JmsMessage
import io.ralraro.jms.server.JmsMessageError
import io.ralraro.jms.server.MessageRecorder
import io.ralraro.jms.models.Expectation
import io.ralraro.jms.models.VerificationResult

class JmsMock(private val jmsMockInternal: JmsStub) : MessageRecorder {
    companion object {
        @JvmStatic
        fun fromAsyncApiFiles(filePaths: List<String>, host: String = "localhost", port: Int = 9127): JmsMock {
            return JmsMock(JmsStub.factory.createFromContractPaths(filePaths, host, port))
        }

        @JvmStatic
        fun create(host: String = "localhost", port: Int = 9127): JmsMock {
            return JmsMock(JmsStub.factory.createFromConfig(host, port))
        }
    }

    fun start() = jmsMockInternal.start()

    fun stop() = jmsMockInternal.stop()

    fun setExpectations(expectationList: List<Expectation>) = jmsMockInternal.setExpectations(expectationList)

    @Throws(InterruptedException::class)
    fun awaitMessages(count: Int? = null) {
        jmsMockInternal.awaitMessages(count)
    }

    fun verifyExpectations(): VerificationResult = jmsMockInternal.verify()

    /**
     * Object messages are checked through verifyChannelMessage, while text messages go through
     * hasValidMessage, so each query uses a different stub method.
     */
    fun objectMessageReceivedOnChannel(channel: String, message: Any): Boolean {
        return jmsMockInternal.verifyChannelMessage(channel, message)
    }

    fun textMessageReceivedOnChannel(channel: String, message: String): Boolean {
        return jmsMockInternal.hasValidMessage(channel, message)
    }

    override fun addToHistory(jmsMessage: JmsMessage) {
        jmsMockInternal.addToHistory(jmsMessage)
    }

    override fun addValidMessage(message: JmsMessage) {
        jmsMockInternal.addValidMessage(message)
    }

    override fun addInvalidMessage(jmsMessageError: JmsMessageError) {
        jmsMockInternal.addInvalidMessage(jmsMessageError)
    }

    override fun incrementChannelMessageCount(channel: String) {
        jmsMockInternal.incrementChannelMessageCount(channel)
    }
}
