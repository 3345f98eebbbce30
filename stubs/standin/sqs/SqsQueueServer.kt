// Stands in for Amazon SQS itself (the queue service, API version 2012-11-05, awsQuery protocol), which the app
// reaches through the SQS client: a loopback HTTP server (JDK httpserver, ephemeral port) holding queues by URL path.
// It answers the ReceiveMessage form POST with the XML the first commit's ReceiveMessageOperationDeserializer reads,
// from the messages a test queues on it with sendMessage: long polling (WaitTimeSeconds), MaxNumberOfMessages,
// VisibilityTimeout, and a message's SentTimestamp attribute when AttributeName asks for it. Other actions and
// unknown queues get awsQuery error answers. Messages stay until the server stops.
package standin.sqs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SqsQueueServer {
    private class Queued(val id: String, val body: String, val sentTimestamp: Long, var visibleAt: Long)

    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    private val queues = mutableMapOf<String, MutableList<Queued>>()
    private val receives = AtomicInteger()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** ReceiveMessage calls answered so far. */
    val receiveCount: Int get() = receives.get()

    /** Listens on 127.0.0.1 on a free port. */
    fun start(): SqsQueueServer {
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(executor)
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The URL of the queue [name], which exists from this call on. */
    fun queueUrl(name: String): String {
        val path = "/000000000000/$name"
        lock.withLock { queues.getOrPut(path) { mutableListOf() } }
        return "http://127.0.0.1:${server!!.address.port}$path"
    }

    /** Queues [body] as sent at [sentTimestamp] (ms since the epoch). */
    fun sendMessage(queueUrl: String, body: String, sentTimestamp: Long = System.currentTimeMillis()) {
        lock.withLock {
            val queue = requireNotNull(queues[URI(queueUrl).path]) { "no queue $queueUrl" }
            queue += Queued(UUID.randomUUID().toString(), body, sentTimestamp, 0L)
            arrived.signalAll()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }.split('&').filter { it.isNotEmpty() }
            .associate { pair -> pair.substringBefore('=').urlDecoded() to pair.substringAfter('=', "").urlDecoded() }
        val queue = form["QueueUrl"]?.let { url -> lock.withLock { queues[runCatching { URI(url).path }.getOrNull()] } }
        val (status, xml) = when {
            form["Action"] != "ReceiveMessage" ->
                400 to errorXml("InvalidAction", "The action ${form["Action"]} is not valid for this endpoint.")
            queue == null -> 400 to errorXml("AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.")
            else -> 200 to receive(queue, form)
        }
        val bytes = xml.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/xml")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun receive(queue: MutableList<Queued>, form: Map<String, String>): String {
        val max = form["MaxNumberOfMessages"]?.toInt() ?: 1
        val visibilityMs = (form["VisibilityTimeout"]?.toInt() ?: 30) * 1000L
        val deadline = System.currentTimeMillis() + (form["WaitTimeSeconds"]?.toInt() ?: 0) * 1000L
        val names = form.filterKeys { it.startsWith("AttributeName.") }.values
        val withSentTimestamp = "All" in names || "SentTimestamp" in names
        val taken = lock.withLock {
            var now = System.currentTimeMillis()
            var visible = queue.filter { it.visibleAt <= now }
            // long poll: wait for a message to arrive or become visible, until the deadline
            while (visible.isEmpty() && now < deadline) {
                val wakeAt = minOf(deadline, queue.minOfOrNull { it.visibleAt } ?: deadline)
                arrived.await(maxOf(1L, wakeAt - now), TimeUnit.MILLISECONDS)
                now = System.currentTimeMillis()
                visible = queue.filter { it.visibleAt <= now }
            }
            visible.take(max).onEach { it.visibleAt = now + visibilityMs }
        }
        receives.incrementAndGet()
        val messages = taken.joinToString("") { m ->
            "<Message><MessageId>${m.id}</MessageId><ReceiptHandle>${UUID.randomUUID()}</ReceiptHandle>" +
                "<Body>${m.body.xmlEscaped()}</Body>" +
                (if (withSentTimestamp) "<Attribute><Name>SentTimestamp</Name><Value>${m.sentTimestamp}</Value></Attribute>" else "") +
                "</Message>"
        }
        return "<?xml version=\"1.0\"?><ReceiveMessageResponse xmlns=\"$NS\"><ReceiveMessageResult>$messages</ReceiveMessageResult>" +
            "<ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId></ResponseMetadata></ReceiveMessageResponse>"
    }

    private fun errorXml(code: String, message: String) =
        "<?xml version=\"1.0\"?><ErrorResponse xmlns=\"$NS\"><Error><Type>Sender</Type><Code>$code</Code>" +
            "<Message>${message.xmlEscaped()}</Message><Detail/></Error><RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>"

    private fun String.urlDecoded() = URLDecoder.decode(this, "UTF-8")
    private fun String.xmlEscaped() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private companion object {
        const val NS = "http://queue.amazonaws.com/doc/2012-11-05/"
    }
}
