/*
 * Pairs a message pattern with its tags, operation id and source text.
 */
package io.ralraro.jms.pattern

import io.ralraro.core.pattern.Pattern

class OperationPattern(
    val pattern: Pattern,
    val tags: List<String>,
    val operationId: String = "",
    val source: String
)
