/*
 * Stand-in for the maker's payload patterns, which no registry serves. A pattern parses message
 * text into a Jackson tree and checks a tree against its type: objects check their required keys
 * and each value they hold, lists each item. A Failure names the key path, what was expected and
 * what was found.
 */
package io.ralraro.core.pattern

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.TextNode
import io.ralraro.core.Resolver
import io.ralraro.core.Result

interface Pattern {
    /** Throws ContractException when the text is not a value of this pattern's type. */
    fun parse(value: String, resolver: Resolver): JsonNode

    fun matches(sampleData: JsonNode?, resolver: Resolver): Result

    /** A pattern that matches only the value parsed from valueString. */
    fun parseToType(valueString: String, resolver: Resolver): Pattern {
        val expected = parse(valueString, resolver)
        return object : JsonTypePattern(expected.toString(), { it == expected }) {}
    }
}

abstract class JsonTypePattern(private val typeName: String, private val isType: (JsonNode) -> Boolean) : Pattern {
    override fun parse(value: String, resolver: Resolver): JsonNode {
        val node = try {
            ObjectMapper().readTree(value)
        } catch (e: JsonProcessingException) {
            null
        }
        if (node == null || !isType(node))
            throw ContractException("Expected $typeName, but could not parse: $value")
        return node
    }

    override fun matches(sampleData: JsonNode?, resolver: Resolver): Result =
        if (sampleData != null && isType(sampleData)) matchesContent(sampleData, resolver)
        else Result.Failure("Expected $typeName, actual was $sampleData")

    protected open fun matchesContent(value: JsonNode, resolver: Resolver): Result = Result.Success
}

class StringPattern : JsonTypePattern("string", { it.isTextual }) {
    /** A text message is the string itself, not a quoted JSON string. */
    override fun parse(value: String, resolver: Resolver): JsonNode = TextNode(value)
}

class NumberPattern : JsonTypePattern("number", { it.isNumber })

class BooleanPattern : JsonTypePattern("boolean", { it.isBoolean })

/** A key ending in "?" is optional. */
class JSONObjectPattern(val pattern: Map<String, Pattern>) : JsonTypePattern("json object", { it.isObject }) {
    override fun matchesContent(value: JsonNode, resolver: Resolver): Result {
        for ((key, valuePattern) in pattern) {
            val name = key.removeSuffix("?")
            val field = value.get(name)
                ?: if (key.endsWith("?")) continue else return Result.Failure("Expected key named \"$name\" was missing", name)
            val result = valuePattern.matches(field, resolver)
            if (result is Result.Failure)
                return result.under(name)
        }
        return Result.Success
    }
}

class ListPattern(val pattern: Pattern) : JsonTypePattern("json array", { it.isArray }) {
    override fun matchesContent(value: JsonNode, resolver: Resolver): Result {
        for ((index, item) in value.withIndex()) {
            val result = pattern.matches(item, resolver)
            if (result is Result.Failure)
                return result.under("[$index]")
        }
        return Result.Success
    }
}
