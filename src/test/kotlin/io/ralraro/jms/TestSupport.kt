package io.ralraro.jms

import jakarta.jms.Session
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import org.apache.activemq.ActiveMQConnectionFactory

const val ORDERS_SPEC = "examples/orders.yaml"

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Sends a Text message for a String, else an Object message. */
fun send(port: Int, queue: String, value: java.io.Serializable) {
    ActiveMQConnectionFactory("tcp://localhost:$port").createConnection().use { connection ->
        val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
        val message = if (value is String) session.createTextMessage(value) else session.createObjectMessage(value)
        session.createProducer(session.createQueue(queue)).send(message)
    }
}

/** Polls until output holds text, for at most timeoutMs. */
fun awaitText(output: () -> String, text: String, timeoutMs: Long = 20_000): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (text !in output() && System.currentTimeMillis() < end) Thread.sleep(100)
    return text in output()
}

/** Runs block with System.out copied into the returned buffer. */
fun <T> captureOut(block: (output: () -> String) -> T): T {
    val original = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
        return block { buffer.toString() }
    } finally {
        System.setOut(original)
    }
}
