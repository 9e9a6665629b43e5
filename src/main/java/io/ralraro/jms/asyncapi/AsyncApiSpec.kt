/*
 * Reads an AsyncAPI YAML file when the object is built and turns each of its channels into a
 * ChannelPattern keyed by channel name. Each channel's publish and subscribe operations become
 * OperationPatterns that carry a payload pattern and the example payloads as strings. Payload
 * schemas map recursively onto core patterns: references resolve against components/messages or
 * components/schemas, objects become JSONObjectPatterns and arrays become ListPatterns. The
 * asyncApi property is set in its initializer, so the spec is parsed before any build method can
 * run.
 */
package io.ralraro.jms.asyncapi

import com.asyncapi.v2.Reference
import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.ChannelItem
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.asyncapi.v2._6_0.model.channel.operation.Operation
import com.asyncapi.v2.schema.Schema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.jms.pattern.ChannelPattern
import io.ralraro.jms.pattern.OperationPattern
import java.io.File

/**
 * Construction throws ContractException when the file text does not start with "asyncapi"; read
 * and Jackson parse errors also propagate from here.
 */
class AsyncApiSpec(specPath: String) {
    private val asyncApi: AsyncAPI = loadSpec(specPath)

    companion object {
        const val QUEUE_TYPE = "queue"
        const val TOPIC_TYPE = "topic"
    }

    private fun defaultChannelType(): String {
        return QUEUE_TYPE
    }

    fun loadSpec(specPath: String): AsyncAPI {
        val fileContent = File(specPath).readText()

        // The check looks at the raw text, so a leading comment or blank line causes the file to
        // be rejected even if the YAML below it is valid.
        if (!fileContent.startsWith("asyncapi"))
            throw ContractException("Ignoring $specPath as it is not an async api spec")

        return ObjectMapper(YAMLFactory()).readValue(fileContent, AsyncAPI::class.java)
    }

    /**
     * Fails on the first channel whose message cannot be built, so no partial map is returned.
     */
    fun buildChannels() = asyncApi.channels.entries.associate {
        Pair(it.key, buildChannel(it.key, it.value))
    }

    private fun buildChannel(
        channelName: String,
        channelItem: ChannelItem
    ): ChannelPattern {
        val operations = mutableMapOf<String, OperationPattern>()

        // A channel with neither operation gets an empty map rather than an error.
        channelItem.publish?.let { operations["publish"] = buildOperation(it) }
        channelItem.subscribe?.let { operations["subscribe"] = buildOperation(it) }

        // Every channel gets the queue type, whatever the spec says.
        return ChannelPattern(operations, channelName, defaultChannelType())
    }

    private fun buildOperation(op: Operation): OperationPattern {
        // A missing id or description becomes an empty string instead of null.
        val operationId = op.operationId ?: ""
        val description = op.description ?: ""
        val (messagePattern, examples) = buildMessagePattern(op.message)

        return OperationPattern(messagePattern, examples, operationId, description)
    }

    /**
     * The message is either an inline Message or a Reference; both branches end in a payload
     * pattern, but only inline messages yield examples.
     */
    private fun buildMessagePattern(message: Any?): Pair<Pattern, List<String>> {
        if(message == null)
            throw ContractException("Message definition missing")

        if (message is Message) {
            val payloadSchema = message.payload as Schema

            // For a ref such as "#/components/messages/OrderPlaced", the key is "OrderPlaced", and
            // the referenced message is processed instead, including its own examples.
            val payloadRefKey = payloadSchema.ref?.split("/")?.lastOrNull()
            if (payloadRefKey != null && payloadSchema.ref?.contains("components/messages") == true) {
                val payloadMessage = asyncApi.components!!.messages!![payloadRefKey]!!
                return buildMessagePattern(payloadMessage as Message)
            } else {
                // Map and List payloads are written out as JSON text, for example a map {id: 1}
                // becomes {"id":1}. Scalars use toString, and a message without examples gives an
                // empty list.
                val examplePayloads = message.examples?.map { example ->
                    when (val payload = example.payload) {
                        is Map<*, *>, is List<*> -> ObjectMapper().writeValueAsString(payload)
                        null -> throw NotImplementedError("Payload is not provided in one of the examples")
                        else -> payload.toString()
                    }
                } ?: emptyList()
                return Pair(toPattern(payloadSchema), examplePayloads)
            }
        }
        else {
            // The last path segment of the reference names the message in components/messages; a
            // missing key fails through !! with a NullPointerException.
            val messageKey = (message as Reference).ref!!.split("/").last()
            val messageDef = asyncApi.components!!.messages!![messageKey]!! as Message
            return Pair(toPattern(messageDef.payload as Schema), emptyList())
        }
    }

    /**
     * The choice depends on the substring in the ref: message refs yield that message's payload
     * schema, schema refs the schema itself.
     */
    private fun resolveSchema(ref: String): Schema {
        val schemaRefKey = ref.split("/").last()

        return if (ref.contains("components/messages")) {
            val payloadMessage = asyncApi.components!!.messages!![schemaRefKey]!! as Message
            payloadMessage.payload as Schema
        } else if (ref.contains("components/schemas")) {
            asyncApi.components!!.schemas!![schemaRefKey]!! as Schema
        } else {
            throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
        }
    }

    /**
     * The items schema of an array is converted on its own, so nested arrays produce nested
     * ListPatterns.
     */
    private fun buildListPattern(schema: Schema): Pattern {
        val itemsSchema = schema.items as Schema
        if (itemsSchema.ref != null) {
            val refSchema = resolveSchema(itemsSchema.ref!!)
            return ListPattern(toPattern(refSchema))
        }
        return ListPattern(toPattern(itemsSchema))
    }

    /**
     * With required [id] and properties id and name, the keys become "id" and "name?", which marks
     * name as optional.
     */
    private fun buildObjectPattern(schema: Schema): JSONObjectPattern {
        val pattern = mutableMapOf<String, Pattern>()
        val requiredKeys: List<String> = schema.required ?: emptyList()
        schema.properties?.forEach { (key, value) ->
            val optional = if (requiredKeys.contains(key)) key else "$key?"
            pattern[optional] = toPattern(value)
        }

        return JSONObjectPattern(pattern)
    }

    private fun toPattern(
        schema: Schema
    ): Pattern {
        // References are followed before the type is read, so a ref to a ref is resolved step by
        // step.
        return if (schema.ref != null) {
            val refSchema = resolveSchema(schema.ref!!)
            toPattern(refSchema)
        } else {
            // "integer" and "number" both map to NumberPattern; any other or missing type throws.
            when (schema.type) {
                "string" -> StringPattern()
                "number" -> NumberPattern()
                "boolean" -> BooleanPattern()
                "integer" -> NumberPattern()
                "object" -> buildObjectPattern(schema)
                "array" -> buildListPattern(schema)
                else -> throw ContractException("Type: ${schema.type} is not supported as of now")
            }
        }
    }
}
