/*
 * Pairs a channel name with the number of messages expected.
 */
package io.ralraro.jms.models

class Expectation(val channel: String, val count: Int)
