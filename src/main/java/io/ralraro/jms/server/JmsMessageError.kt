package io.ralraro.jms.server

/**
 * Pairs a message with error text, as passed to MessageRecorder.addInvalidMessage.
 */
data class JmsMessageError(
    val jmsMessage: JmsMessage, val errorMessage: String
)
