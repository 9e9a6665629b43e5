/*
 * Groups a channel's operation patterns, keyed by operation name, with its name and type.
 */
package io.ralraro.jms.pattern

data class ChannelPattern(
    val operationPatterns: Map<String, OperationPattern>,
    val name: String = "",
    val type: String
)
