/*
 * Runs an embedded, non-persistent ActiveMQ broker on a TCP address and attaches a consumer to
 * every channel whose type is "queue". start builds the broker, clears its messages, opens one
 * client connection, then creates a single auto-acknowledge session that every consumer shares.
 * Each consumer passes messages to a ChannelMessageHandler built from the shared recorder and that
 * channel's "publish" pattern. stop and listQueues read fields that only start sets, so start must
 * run first.
 */
package io.ralraro.jms.server

import io.ralraro.core.pattern.Pattern
import io.ralraro.jms.asyncapi.AsyncApiSpec
import io.ralraro.jms.listener.ChannelMessageListener
import io.ralraro.jms.pattern.ChannelPattern
import io.ralraro.jms.stub.ChannelMessageHandler
import jakarta.jms.Connection
import jakarta.jms.Queue
import jakarta.jms.Session
import org.apache.activemq.ActiveMQConnection
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.broker.BrokerFactory
import org.apache.activemq.broker.BrokerService
import org.apache.activemq.command.ActiveMQQueue
import java.net.URI

class ActiveMqServer(
    private val channelPatterns: List<Map<String, ChannelPattern>>,
    private val host: String = "localhost",
    private val port: Int = 9127,
    private val recorder: MessageRecorder
) : ServerControl {
    /**
     * These three lateinit fields stay unset until start and setUpChannels run; reading one
     * earlier throws.
     */
    private lateinit var connection: ActiveMQConnection
    private lateinit var session: Session
    private lateinit var broker: BrokerService

    override fun start() {
        val brokerUrl = brokerUrl()
        broker = BrokerFactory.createBroker(URI("broker:($brokerUrl)"))
        broker.isPersistent = false
        broker.isSchedulerSupport = true
        broker.start()
        // Clears any stored messages so each start begins with empty queues.
        broker.deleteAllMessages()

        println("Starting Ralraro's instance of JMS(ActiveMQ) server on $host:$port")
        val factory = ActiveMQConnectionFactory(brokerUrl)
        // ActiveMQ 6 trusts no java package by default; Object messages carry java.util maps and
        // lists of java.lang values.
        factory.trustedPackages = listOf("java.lang", "java.util")
        connection = factory.createConnection() as ActiveMQConnection
        setUpChannels()
    }

    override fun stop() {
        session.close()
        connection.close()
        broker.stop()
    }

    override fun listQueues(): List<String> {
        // Queue destinations reported by this connection are cast to ActiveMQQueue to read their
        // plain names.
        return connection.destinationSource.queues.map { (it as ActiveMQQueue).queueName }
    }

    private fun brokerUrl(): String {
        return "tcp://$host:$port"
    }

    private fun setUpChannels() {
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
        // The connection is started before the consumers exist, so each listener can receive
        // messages as soon as it is attached.
        connection.start()
        channelPatterns.forEach { patternsMap ->
            patternsMap.forEach { (channelName, channelPattern) ->
                println("Creating ${channelPattern.type}: $channelName")
                // Channels from every map are set up, so a name that appears in two maps gets two
                // consumers on the same queue.
                setUpChannel(connection, session, channelPattern)
            }
        }
    }

    private fun setUpChannel(connection: Connection, session: Session, channelPattern: ChannelPattern) {
        try {
            when (channelPattern.type) {
                AsyncApiSpec.QUEUE_TYPE -> setUpQueue(session, channelPattern)
                AsyncApiSpec.TOPIC_TYPE -> println("Cannot configure channel: ${channelPattern.name} as a topic, as we only support queues as of now.")
                else -> println("Cannot configure channel: ${channelPattern.name} as the channel type cannot be determined.")
            }
        } catch (e: Exception) {
            // On failure the shared session and connection are closed before rethrowing, so later
            // channels are never set up.
            session.close()
            connection.close()
            e.printStackTrace()
            throw e
        }
    }

    private fun setUpQueue(session: Session, channelPattern: ChannelPattern) {
        println("Setting up channel: ${channelPattern.name} as a queue.")
        // The queue takes its name from the pattern's name field, not from the map key printed
        // earlier.
        val queue = session.createQueue(channelPattern.name)
        val publish = channelPattern.operationPatterns["publish"]
        // Without a "publish" operation the handler receives a null pattern.
        startListening(session, queue, publish?.pattern)
    }

    private fun startListening(session: Session, queue: Queue, pattern: Pattern?) {
        val consumer = session.createConsumer(queue)
        consumer.messageListener = ChannelMessageListener(queue.queueName, ChannelMessageHandler(recorder, pattern))
        println("Started listening on channel: ${queue.queueName}")
    }
}
