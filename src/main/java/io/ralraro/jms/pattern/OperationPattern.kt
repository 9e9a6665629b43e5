/*
 * Pairs a message pattern with its example payloads, operation id and description.
 */
package io.ralraro.jms.pattern

import io.ralraro.core.pattern.Pattern

class OperationPattern(
    val pattern: Pattern,
    val examples: List<String>,
    val operationId: String = "",
    val description: String
)
