package io.ralraro.jms.server

/**
 * Channel name and text of one received message.
 */
data class JmsMessage(
    val channel: String, val value: String
)
