/*
 * Runs EmbeddingSync against a local HTTP backend and checks paging, the removal of deactivated
 * persons, sync by external id, cancellation and the end of a sync on a bad answer. Each test
 * empties the Realm database and resets PersonRepository's singleton through reflection, so the
 * repository binds to the current application. Code 100 is expected where the sync completes and
 * 107 where it is cut short. Code 126 carries progress messages.
 */
package app.audit

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.security.keystore2.InMemoryAndroidKeyStore
import br.com.brarovio.lib.service.Backend
import br.com.brarovio.lib.service.ServiceResultReceiver
import br.com.brarovio.lib.service.StartedServices
import com.sun.net.httpserver.HttpServer
import model.AuthStorage
import model.Settings
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.api.BackendApiServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** L5/J8: the embedding sync against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmbeddingSyncTest {
    companion object {
        /**
         * Installs an in-memory Android keystore once, before any test runs, for code that uses
         * the keystore under Robolectric.
         */
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    /**
     * A getter, so each use reads the current test's application rather than one captured when the
     * object was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private var api: BackendApiServer? = null

    @Before fun database() {
        RealmManager.getInstance().init(context)
        RealmManager.getInstance().clearAll()
        // one app per process, as on a device: drop the repository an earlier test's app made
        PersonRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Stops the backend the test started through backend(); the test that builds its own server
     * stops it in its finally block.
     */
    @After fun stop() { api?.stop() }

    /**
     * Builds one generated person per number, serves them pageSize at a time with the given delay,
     * and points the app at this server. The server is stored in api so that stop() can shut it
     * down.
     */
    private fun backend(vararg persons: Int, pageSize: Int = 100, delayMs: Int = 0) =
        Backend.start(persons.map { Backend.person(it) }, pageSize, delayMs).also { api = it; Backend.useApp(context, it) }

    /**
     * A non-null ids array selects the sync by external id, and additive is negated into the third
     * argument, so the default replaces. result is read as soon as startSync returns, so the
     * callback must already have run; otherwise !! fails the test.
     */
    private fun sync(ids: Array<String>? = null, additive: Boolean = false, receiver: ServiceResultReceiver? = null,
                     sync: EmbeddingSync = EmbeddingSync(context, null)): Bundle {
        var result: Bundle? = null
        sync.startSync(ids != null, ids, !additive, receiver) { result = it }
        return result!!
    }

    /**
     * Keys the stored persons by external id; !! fails if a stored person has none.
     */
    private fun stored() = PersonRepository.getInstance(context).getAllPersons().associateBy { it.externalId!! }

    @Test fun personsArriveOverSeveralPagesAndRemovedOnesLeave() {
        // Three persons at one per page, so three DOWNLOADING progress messages with code 126 are
        // expected.
        val server = backend(0, 1, 2, pageSize = 1)
        var pages = 0
        val progress = ServiceResultReceiver(Handler(Looper.getMainLooper()))
        progress.setReceiver { code, bundle -> if (code == 126 && bundle.getString("message") == "DOWNLOADING") pages++ }
        assertEquals(100, sync(receiver = progress).getInt("code"))
        // Progress is posted through a main-looper handler, so the looper is drained before pages
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, pages)
        assertEquals(setOf("e0", "e1", "e2"), stored().keys)
        // The tolerance is zero, so the stored vector must match the one generated for person 1
        // exactly.
        assertArrayEquals(Backend.embedding(1), stored().getValue("e1").embeddings[0]!!.getEmbeddingArray(), 0.0)
        assertTrue(Settings(context).lastSyncTime!! > 1_700_000_002L)

        // Deactivating e0 on the server makes the next sync delete it locally and report
        // person_deleted in the persons string.
        server.setActive("e0", false)
        val second = sync()
        assertEquals(100, second.getInt("code"))
        assertEquals(setOf("e1", "e2"), stored().keys)
        assertTrue(second.getString("persons")!!.contains("person_deleted"))
    }

    @Test fun externalIdSyncKeepsOnlyTheListedPersonsUnlessAdditive() {
        backend(0, 1, 2)
        sync()
        // An additive sync of e1 leaves e0 and e2 in place.
        assertEquals(100, sync(arrayOf("e1"), additive = true).getInt("code"))
        assertEquals(setOf("e0", "e1", "e2"), stored().keys)
        // Without additive, only e1 stays and the others are recorded in removedPersons.
        assertEquals(100, sync(arrayOf("e1")).getInt("code"))
        assertEquals(setOf("e1"), stored().keys)
        assertEquals(setOf("e0", "e2"), Settings(context).removedPersons)

        // the next plain sync fetches the removed persons again, in its forced batch first
        assertEquals(100, sync().getInt("code"))
        assertEquals(setOf("e0", "e1", "e2"), stored().keys)
        assertTrue(Settings(context).removedPersons!!.isEmpty())
    }

    @Test fun cancelStopsTheDownloadAndSavesNothing() {
        // Six persons at one per page with a 150 ms delay, so the download is still running when
        // the cancel arrives.
        backend(0, 1, 2, 3, 4, 5, pageSize = 1, delayMs = 150)
        val embeddingSync = EmbeddingSync(context, null)
        val progress = ServiceResultReceiver(Handler(Looper.getMainLooper()))
        var cancel: Thread? = null
        // the bridge's cancel_sync comes from another thread while pages are downloading
        progress.setReceiver { code, bundle ->
            if (code == 126 && bundle.getString("message") == "DOWNLOADING" && cancel == null) cancel = thread { embeddingSync.cancelRunningSync() }
        }
        // The cancel comes from a separate thread on the first progress message; the sync must end
        // with 107.
        assertEquals(107, sync(receiver = progress, sync = embeddingSync).getInt("code"))
        // Joins the cancel thread so that it has finished before the checks; nothing is stored and
        // lastSyncTime stays 0.
        cancel!!.join()
        assertTrue(stored().isEmpty())
        assertEquals(0L, Settings(context).lastSyncTime)
    }

    @Test fun aPageMissingAFieldOrARefusalEndsTheSyncAtOnce() {
        // An empty data object. The first answer lacks the white-label flag and the second carries
        // it.
        val data = """"embeddings":[],"removed_embeddings":[],"persons_already_synced":[],"server_time_stamp":1,"retrieved_all":true,"total_persons":0"""
        val answers = mutableListOf(200 to """{"success":true,"data":{$data}}""",
            200 to """{"success":true,"data":{$data,"brarovio_white_label":false}}""")
        val requests = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request gets the answer at its index, and the last answer repeats once the list
        // runs out; requests counts the calls.
        server.createContext("/") { ex ->
            val (status, body) = answers[minOf(requests.getAndIncrement(), answers.size - 1)]
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            Settings(context).apiUrl = "http://127.0.0.1:${server.address.port}"
            AuthStorage(context).setAuthToken(Backend.TOKEN)
            // a page without the white-label flag is not asked for again and again
            assertEquals(107 to 1, sync().getInt("code") to requests.get())

            // the server refuses the session: no retries, and the session is cleared
            answers.add(0, 403 to "{}")
            // Putting the 403 first makes the very first request a refusal, and the counter
            // restarts at zero.
            requests.set(0)
            var result: Bundle? = null
            // The sync runs on its own thread while StartedServices.runUntil keeps the test thread
            // working until result is set.
            thread { result = sync() }
            StartedServices.runUntil { result != null }
            assertEquals(107 to 1, result!!.getInt("code") to requests.get())
            // After the 403 the stored auth token must be gone.
            assertNull(AuthStorage(context).authToken)
        } finally {
            server.stop(0)
        }
    }
}
