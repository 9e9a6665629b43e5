/*
 * Stand-in for the maker's core library, which no registry serves: only the members this project
 * calls, written from those calls.
 */
package io.ralraro.core

const val configFileName = "ralraro.json"

/** Handed to every pattern call; the stand-in patterns need nothing from it. */
class Resolver

sealed class Result {
    object Success : Result()

    /** path names the key or index that failed, outermost first, such as "items[1].price". */
    data class Failure(val message: String, val path: String = "") : Result() {
        fun under(step: String): Failure =
            Failure(message, if (path.isEmpty() || path.startsWith("[")) step + path else "$step.$path")

        fun reportString(): String = if (path.isEmpty()) message else ">> $path\n$message"
    }
}
