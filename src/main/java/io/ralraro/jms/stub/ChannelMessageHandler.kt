/*
 * Handles each JMS message received on a channel by turning text and object messages into
 * JmsMessage records, logging them to the console and handing them to a MessageRecorder. Every
 * converted message enters the recorder's history first, and validation against the channel's
 * schema then files it as valid or invalid. Messages of any other type are only reported on the
 * console and are never recorded.
 */
package io.ralraro.jms.stub

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.jms.server.JmsMessage
import io.ralraro.jms.server.JmsMessageError
import io.ralraro.jms.server.MessageRecorder
import jakarta.jms.Message
import jakarta.jms.ObjectMessage
import jakarta.jms.TextMessage

class ChannelMessageHandler(private val recorder: MessageRecorder, private val schema: Pattern?) {
    fun onMessage(channel: String, message: Message) {
        val record = toRecord(channel, message)

        // Unsupported message types yield null and stop here, before anything is recorded.
        if (record == null)
            return

        println("Ralraro received a message on channel: $channel: ${record.value}")

        recorder.addToHistory(record)
        validate(record, schema)
    }

    private fun toRecord(channel: String, message: Message): JmsMessage? {
        return when (message) {
            is TextMessage -> JmsMessage(channel, message.text)

            is ObjectMessage -> JmsMessage(channel, message.getObject()!!.toPrettyJson())

            else -> {
                println("We only support Text and Object messages as of now. Hence, unable to process message on queue: $channel: $message")
                null
            }
        }
    }

    /**
     * Each failure path (a missing schema, a parse error or a failed match) records a
     * JmsMessageError with its reason and returns, so the channel count below counts only valid
     * messages.
     */
    private fun validate(record: JmsMessage, pattern: Pattern?) {
        if (pattern == null) {
            val errorMessage = "Could not find a message schema for channel ${record.channel}"
            println(errorMessage)
            recorder.addInvalidMessage(JmsMessageError(record, errorMessage))
            return
        }

        // Parsing turns the raw string into a value the pattern can match, and a thrown error
        // counts as an invalid message instead of escaping onMessage.
        val value = try {
            pattern.parse(record.value, Resolver())
        } catch (e: Throwable) {
            println("Error parsing message: $record")
            println(exceptionCauseMessage(e))
            recorder.addInvalidMessage(JmsMessageError(record, exceptionCauseMessage(e)))
            return
        }

        val matches = pattern.matches(value, Resolver())

        if (matches is Result.Failure) {
            println("Error validating message: $record")
            println(matches.reportString())
            recorder.addInvalidMessage(JmsMessageError(record, matches.reportString()))
            return
        }

        recorder.addValidMessage(record)
        recorder.incrementChannelMessageCount(record.channel)
    }
}
