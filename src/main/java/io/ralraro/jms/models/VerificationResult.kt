/*
 * Holds overall success and error messages, which default to empty.
 */
package io.ralraro.jms.models

class VerificationResult(val success: Boolean, val errors: List<String> = emptyList())
