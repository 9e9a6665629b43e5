/*
 * Stand-in for the maker's core version information: it reports the stand-in's own version.
 */
package io.ralraro.ralraro.core

object VersionInfo {
    fun describe(): String = "v0.0.0-stand-in"
}
