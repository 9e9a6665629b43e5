/*
 * Holds fixed build identifiers; describe() formats only the version, for example v0.6.1, for use
 * in version output.
 */
package io.ralraro.jms

object VersionInfo {
    val version: String = "0.6.1"
    val gitCommit: String = "9ebf0f471ce09ec65af0d610235ca283db9f95de"
    val gitShortCommit: String = "9ebf0f47"
    val group: String = "io.ralraro.jms"
    val name: String = "ralraro-jms"

    fun describe(): String = "v$version"
}
