/*
 * Runs a JMS stub server over channel patterns taken from AsyncAPI contracts and records what the
 * server passes back. The ActiveMqServer gets this stub as its MessageRecorder. Through the
 * override methods, each received message is added to history, sorted into the valid or invalid
 * list and counted per channel. Callers start the stub, send messages, then query the valid
 * messages or compare expectations with the counts through verify. reset clears all recorded state
 * but leaves the server running.
 */
package io.ralraro.jms.stub

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.jms.events.Mode
import io.ralraro.jms.events.utilizeJmsLicense
import io.ralraro.jms.asyncapi.AsyncApiSpec
import io.ralraro.jms.pattern.ChannelPattern
import io.ralraro.jms.server.ActiveMqServer
import io.ralraro.jms.server.JmsMessage
import io.ralraro.jms.server.JmsMessageError
import io.ralraro.jms.server.MessageRecorder
import io.ralraro.jms.server.ServerControl
import io.ralraro.jms.models.Expectation
import io.ralraro.jms.models.VerificationResult
import io.ralraro.license.core.LicenseResolver
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("Unused")
class JmsStub(
    val contracts: List<Map<String, ChannelPattern>>,
    host: String = "localhost",
    port: Int = 9127
) : MessageRecorder {

    /**
     * Passing this lets the server call the recorder methods below for every message it handles.
     */
    private val server: ServerControl = ActiveMqServer(contracts, host, port, this)

    private val history: MutableList<JmsMessage> = CopyOnWriteArrayList()
    var validMessages: MutableList<JmsMessage> = CopyOnWriteArrayList()
        private set
    var invalidMessages: MutableList<JmsMessageError> = CopyOnWriteArrayList()
        private set
    private var expectations: MutableList<Expectation> = mutableListOf()
    /**
     * Insertion-ordered, so errors for unexpected channels follow the order in which those
     * channels first received a message.
     */
    private var channelMessageCounts: MutableMap<String, Int> = LinkedHashMap()

    fun getChannels(): List<String> {
        return server.listQueues()
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop()
    }

    override fun addToHistory(jmsMessage: JmsMessage) {
        LicenseResolver.utilizeJmsLicense(Mode.MOCK)
        history.add(jmsMessage)
    }

    override fun addValidMessage(message: JmsMessage) {
        validMessages.add(message)
    }

    override fun addInvalidMessage(jmsMessageError: JmsMessageError) {
        invalidMessages.add(jmsMessageError)
    }

    /**
     * Only this update is synchronized on the stub, because the read-then-write would lose
     * increments if called from several threads at once.
     */
    @Synchronized
    override fun incrementChannelMessageCount(channel: String) {
        channelMessageCounts[channel] = (channelMessageCounts[channel] ?: 0) + 1
    }

    /**
     * Polls every 100 ms until history holds count entries, or about 5000 ms pass. A null count
     * means two messages. It returns silently on timeout.
     */
    fun awaitMessages(count: Int? = null) {
        val timeOutMs = 5000
        val interval = 100
        var elapsed = 0

        while (history.size < (count ?: 2) && elapsed < timeOutMs) {
            Thread.sleep(interval.toLong())
            elapsed += interval
        }
    }

    fun hasValidMessage(channel: String, value: String): Boolean {
        return validMessages.any { it.channel == channel && it.value == value }
    }

    /**
     * Parses the pretty JSON of message with the publish pattern of the first contract defining
     * channel. It returns true if any valid message on that channel, typed by the same pattern,
     * matches it. Throws ContractException if no contract has that channel or publish pattern.
     */
    fun verifyChannelMessage(channel: String, message: Any): Boolean {
        val json = message.toPrettyJson()
        val pattern = contracts.firstOrNull { it.containsKey(channel) }?.get(channel)?.operationPatterns?.get("publish")?.pattern
            ?: throw ContractException("Could not find channel $channel")
        val value = pattern.parse(json, Resolver())
        println("Message received for verification with channel: $channel, value:$json")
        return validMessages.filter { it.channel == channel }.any {
            val eachPattern = pattern.parseToType(it.value, Resolver())
            eachPattern.matches(value, Resolver()) is Result.Success
        }
    }

    @Suppress("unused")
    fun printMessages() {
        println("Valid Messages:")
        validMessages.forEach { println(it) }
        println("Invalid Messages:")
        invalidMessages.forEach { println(it) }
    }

    fun reset() {
        history.clear()
        validMessages.clear()
        invalidMessages.clear()
        expectations.clear()
        channelMessageCounts.clear()
    }

    /**
     * If any expectation names a channel absent from every contract, the whole list is rejected.
     * For known channels a and b and expectations on a and c, the error names "c" and the old
     * expectations stay.
     */
    fun setExpectations(expectations: List<Expectation>) {
        val knownChannels = contracts.flatMap { contract -> contract.keys }
        val unknownChannels = expectations.map { it.channel }
            .filter { it !in knownChannels }

        if (unknownChannels.isNotEmpty()) {
            throw ContractException(
                "The following channels (${unknownChannels.joinToString { "\"$it\"" }}) were not found in any specification"
            )
        }

        this.expectations = expectations.toMutableList()
    }

    fun verify(): VerificationResult {
        // A new evaluator per call, since an evaluator keeps appending to its own error list.
        return VerificationEvaluator(expectations, channelMessageCounts, invalidMessages).buildResult()
    }

    companion object factory {
        @JvmStatic
        fun createFromContractPaths(paths: List<String>, host: String = "localhost", port: Int = 9127): JmsStub {
            val contracts = mutableListOf<AsyncApiSpec>()

            // Specs failing with ContractException are printed and skipped, so the stub may start
            // with fewer contracts than paths.
            paths.forEach {
                try {
                    contracts.add(AsyncApiSpec(it))
                } catch (e: ContractException) {
                    println(e.errorMessage)
                }
            }

            return JmsStub(contracts.map { it.buildChannels() }, host, port)
        }

        @JvmStatic
        fun createFromConfig(host: String = "localhost", port: Int = 9127): JmsStub {
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")
            val contractSources: List<ContractPathData> =
                contractFilePathsFrom(configFileName, ".ralraro") {
                    it.stubContracts
                }
            val contracts: List<String> = contractSources.map { it.path }

            return createFromContractPaths(contracts, host, port)
        }
    }
}
