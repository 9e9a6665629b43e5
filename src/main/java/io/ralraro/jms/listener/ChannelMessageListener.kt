/*
 * Passes each JMS message arriving at a consumer to the handler along with this listener's channel
 * name, printing the cause message of any failure before rethrowing it.
 */
package io.ralraro.jms.listener

import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.jms.stub.ChannelMessageHandler
import jakarta.jms.Message
import jakarta.jms.MessageListener

class ChannelMessageListener(
    private val channelName: String,
    private val validator: ChannelMessageHandler
) : MessageListener {
    override fun onMessage(message: Message) {
        try {
            validator.onMessage(channelName, message)
        } catch (e: Throwable) {
            println(exceptionCauseMessage(e))
            throw e
        }
    }
}
