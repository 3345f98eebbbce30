/*
 * Tests RegisterService.waitNewRegisterReady against a local message queue server. The first test
 * builds a token whose group_id is the queue URL. It seeds one message from outside the time
 * window and one current message, then sends a third from a background thread after the first
 * receive. The wait must end with 100, both ids and exactly two receives. The second test keeps a
 * token whose group_id names no queue and runs the wait on a dispatcher that skips delays,
 * expecting 120.
 */
package br.com.brarovio.lib.service

import android.os.Bundle
import android.security.keystore2.InMemoryAndroidKeyStore
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.runBlocking
import model.AuthStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.sqs.SqsQueueServer
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

// L3: RegisterService.waitNewRegisterReady polls the queue named by the token's group_id
@RunWith(RobolectricTestRunner::class)
class RegisterServiceSqsTest {
    /**
     * Builds a message body; for example, ready("A", "B") lists "A", "B" under updated, for
     * company c1 and group g1.
     */
    private fun ready(vararg ids: String) =
        """{"company_id":["c1"],"group_id":["g1"],"timestamp":0.0,"updated":[${ids.joinToString { "\"$it\"" }}]}"""

    @Test
    fun answers100WithBothIdsOnceListedAndIgnoresMessagesOlderThanItsWindow() {
        val sqs = SqsQueueServer().start()
        try {
            val queue = sqs.queueUrl("ready2sync")
            // The keystore is installed inside each test here, before the token is stored.
            InMemoryAndroidKeyStore.install()
            // Only the middle part of the token is built here; it carries the queue URL as
            // group_id.
            val payload = Base64.getEncoder().encodeToString("""{"usr":"operator","group_id":"$queue"}""".toByteArray())
            AuthStorage(RuntimeEnvironment.getApplication()).setAuthToken("e30.$payload.sig")
            val service = Robolectric.buildService(RegisterService::class.java).create().get()

            // sent 10 min ago, before the 3 min window: listing both ids must not end the wait
            sqs.sendMessage(queue, ready("A", "B"), sentTimestamp = System.currentTimeMillis() - 600_000)
            // A current message that lists only A, so the first receive does not yet cover both
            // ids.
            sqs.sendMessage(queue, ready("A"))
            // B arrives once the first poll has been answered
            thread(isDaemon = true) { while (sqs.receiveCount < 1) Thread.sleep(20); sqs.sendMessage(queue, ready("B")) }
            var answer: Pair<Int, Bundle>? = null
            // Runs on the test thread until the callback has been given the answer.
            runBlocking { service.waitNewRegisterReady(arrayOf("A", "B")) { code, bundle -> answer = code to bundle } }

            assertEquals(100, answer!!.first)
            // Both ids are reported together, although they arrived in separate current messages.
            assertEquals("[A, B]", answer!!.second.getString("external_ids"))
            // Exactly two receives: the old message listing both ids did not end the wait early.
            assertEquals(2, sqs.receiveCount)
        } finally {
            sqs.stop()
        }
    }

    /** Runs the wait's coroutine with its delays skipped, as each failed poll waits before the next. */
    @OptIn(InternalCoroutinesApi::class)
    private object NoWait : CoroutineDispatcher(), Delay {
        override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.Default.dispatch(context, block)
        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) = continuation.resume(Unit)
    }

    @Test
    fun aQueueThatCannotBeReadEndsTheWaitWith120() {
        InMemoryAndroidKeyStore.install()
        // a group_id that is no queue address
        AuthStorage(RuntimeEnvironment.getApplication()).setAuthToken(Backend.TOKEN)
        val service = Robolectric.buildService(RegisterService::class.java).create().get()
        var answer: Int? = null
        // join(20_000) bounds the wait; if the callback never runs, answer stays null and the
        // assertion fails.
        thread(isDaemon = true) { runBlocking(NoWait) { service.waitNewRegisterReady(arrayOf("A")) { code, _ -> answer = code } } }
            .join(20_000)
        assertEquals(120, answer)
    }
}
