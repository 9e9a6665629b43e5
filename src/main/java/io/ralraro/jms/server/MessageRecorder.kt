package io.ralraro.jms.server

/**
 * ActiveMqServer passes this to every ChannelMessageHandler to record history, valid and invalid
 * messages, and per-channel counts.
 */
interface MessageRecorder {
    fun addToHistory(jmsMessage: JmsMessage)
    fun addValidMessage(message: JmsMessage)
    fun addInvalidMessage(jmsMessageError: JmsMessageError)
    fun incrementChannelMessageCount(channel: String)
}
