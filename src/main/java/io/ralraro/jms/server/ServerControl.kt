package io.ralraro.jms.server

/**
 * Lifecycle of a JMS server: start, stop, and listing its queue names.
 */
interface ServerControl {
    fun start()
    fun stop()
    fun listQueues(): List<String>
}
