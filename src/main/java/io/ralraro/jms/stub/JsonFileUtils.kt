/*
 * Serializes any object to indented JSON with Jackson, and reads a file or path into a single
 * string.
 */
package io.ralraro.jms.stub

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.BufferedReader
import java.io.File
import java.io.FileReader

fun Any.toPrettyJson(): String {
    val ow = ObjectMapper().writer().withDefaultPrettyPrinter()
    return ow.writeValueAsString(this)
}

// A null path or file reads as an empty string.
fun String?.readFile() = this?.let { File(it) }.readFile()
/**
 * Lines are appended without separators, so every line break is dropped.
 */
fun File?.readFile() = this?.let { BufferedReader(FileReader(it)) }.use { reader ->
    val sb = StringBuilder()
    do {
        val line = reader?.readLine() ?: break
        sb.append(line)
    } while (true)
    sb.toString()
}
