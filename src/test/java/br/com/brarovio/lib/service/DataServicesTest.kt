/*
 * Starts DAOService, the two removal services and RecognizeService's force_recognize action in the
 * same way the bridge does, each through StartedServices. setUp clears the Realm store and stores
 * Backend.TOKEN; no backend server is started in this class. Persons for force_recognize are
 * placed in FileUtils.items, a list that outlives each test. The After method clears that list, so
 * no person carries over into the next test.
 */
package br.com.brarovio.lib.service

import android.security.keystore2.InMemoryAndroidKeyStore
import app.audit.PersonRepository
import app.audit.RealmManager
import app.util.FileUtils
import model.AuthStorage
import model.Person
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J5 dropDatabase, J4 removeTemporaryPerson / removePerson, J9 forceRecognize, started as the bridge starts them. */
@RunWith(RobolectricTestRunner::class)
class DataServicesTest {
    companion object {
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    private val persons get() = PersonRepository.getInstance(context)

    @Before fun setUp() {
        RealmManager.getInstance().init(context)
        RealmManager.getInstance().clearAll()
        AuthStorage(context).setAuthToken(Backend.TOKEN)
    }

    @After fun forget() = FileUtils.items.clear()

    @Test fun dropDatabaseNeedsAuthentication() {
        // One person is stored first, so the size check below shows that the refused drop deleted
        // nothing.
        persons.createOrUpdatePerson(externalId = "e1", embeddings = listOf(Backend.embedding(1)))
        AuthStorage(context).setAuthToken(null)

        val (code, bundle) = StartedServices.call { DAOService.startActionDropDatabase(context, it) }

        assertEquals(106, code)
        // Besides code 106, the bundle's status is authentication_error.
        assertEquals("authentication_error", bundle.getString("status"))
        assertEquals(1, persons.getAllPersons().size)
    }

    @Test fun removalsAnswerMissingIds() {
        // Both removals start together with empty ids, and each answers 101 with status
        // missing_parameter.
        val answers = StartedServices.callAll(listOf(
            { RemoveTemporaryPersonService.removeTemporaryPerson(context, it, "") },
            { RemovePersonService.removePerson(context, it, "", "c1") }))

        assertEquals(listOf(101 to "missing_parameter", 101 to "missing_parameter"), answers.map { it.first to it.second.getString("status") })
    }

    @Test fun forceRecognizeConfirmsARecentConfusion() {
        fun force(data: JSONObject) = StartedServices.call { RecognizeService.startRecognizeAction(context, it, data, "force_recognize") }
        val confused = Person().apply { externalId = "e1"; embeddingPath = "c1" }
        FileUtils.items.add(confused)
        // force_recognize answers 100, returns company_id c1 and stamps lastRecognized on the same
        // Person object held in the list.
        val (code, bundle) = force(JSONObject().put("external_id", "e1").put("company_id", "c1"))
        assertEquals(100, code)
        assertEquals("c1", bundle.getString("company_id"))
        assertTrue(confused.lastRecognized > 0)

        // Without company_id, the same call answers 101.
        assertEquals(101, force(JSONObject().put("external_id", "e1")).first)
    }
}
