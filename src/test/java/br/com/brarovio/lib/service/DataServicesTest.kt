package br.com.brarovio.lib.service

import android.security.keystore2.InMemoryAndroidKeyStore
import app.audit.PersonRepository
import app.audit.RealmManager
import app.face.FaceIndex
import app.util.FileUtils
import io.realm.Realm
import java.io.File
import model.AuthStorage
import model.EmbeddingEntity
import model.Person
import model.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

    private fun save(externalId: String, temporary: Boolean, company: String? = null) =
        persons.createOrUpdatePerson(externalId = externalId, embeddings = listOf(Backend.embedding(externalId.hashCode())),
            lastTemporaryRegister = if (temporary) System.currentTimeMillis() else 0L, embeddingPath = company)

    private fun storedEmbeddings() = Realm.getInstance(Realm.getDefaultConfiguration()).let {
        it.where(EmbeddingEntity::class.java).findAll().size.also { _ -> it.close() }
    }

    private fun indexed() = FaceIndex.getInstance(context).embeddingToPerson!!.values.map { it.externalId }

    private fun indexAll() = FaceIndex.getInstance(context).buildKdtree()

    @Test fun dropDatabaseClearsTheStoreAndSyncStateAndKeepsModelFiles() {
        save("e1", temporary = false)
        val settings = Settings(context)
        settings.lastSyncTime = 1234L
        settings.removedPersons = setOf("e9")
        val kept = listOf("kdtree.bin", "embedder.tflite").map { File(context.filesDir, it).apply { writeText("x") } }
        val photo = File(context.filesDir, "photo.jpg").apply { writeText("x") }

        val (code, bundle) = StartedServices.call { DAOService.startActionDropDatabase(context, it) }

        assertEquals(100, code)
        assertTrue(bundle.getBoolean("dropped"))
        assertTrue(persons.getAllPersons().isEmpty())
        assertEquals(0, storedEmbeddings())
        assertEquals(0L, settings.lastSyncTime)
        assertTrue(settings.removedPersons!!.isEmpty())
        assertTrue(kept.all { it.exists() })
        assertFalse(photo.exists())
    }

    @Test fun dropDatabaseNeedsAuthentication() {
        save("e1", temporary = false)
        AuthStorage(context).setAuthToken(null)

        val (code, bundle) = StartedServices.call { DAOService.startActionDropDatabase(context, it) }

        assertEquals(106, code)
        assertEquals("authentication_error", bundle.getString("status"))
        assertEquals(1, persons.getAllPersons().size)
    }

    @Test fun removeTemporaryPersonRemovesItWithItsEmbeddingsAndRebuildsTheIndex() {
        save("t1", temporary = true)
        save("e1", temporary = false)
        indexAll()
        assertTrue("t1" in indexed())

        val (code, bundle) = StartedServices.call { RemoveTemporaryPersonService.removeTemporaryPerson(context, it, "t1") }

        assertEquals(100, code)
        assertTrue(bundle.getBoolean("removed"))
        assertEquals("t1", bundle.getString("external_id"))
        assertNull(persons.getPersonByExternalId("t1"))
        assertEquals(1, storedEmbeddings())
        assertEquals(listOf("e1"), indexed())
    }

    @Test fun removePersonRemovesOnlyThatCompanysPersonAndRebuildsTheIndex() {
        save("e1", temporary = false, company = "c1")
        save("e1", temporary = false, company = "c2")
        indexAll()
        assertEquals(2, indexed().size)

        val (code, bundle) = StartedServices.call { RemovePersonService.removePerson(context, it, "e1", "c1") }

        assertEquals(100, code)
        assertTrue(bundle.getBoolean("removed"))
        assertNull(persons.getPersonByIdAndName("e1", "c1"))
        assertNotNull(persons.getPersonByIdAndName("e1", "c2"))
        assertEquals(1, storedEmbeddings())
        assertEquals(1, indexed().size)
    }

    @Test fun removalsAnswerUnknownPersonsAndMissingIds() {
        save("e1", temporary = false, company = "c1")
        val answers = StartedServices.callAll(listOf(
            { RemoveTemporaryPersonService.removeTemporaryPerson(context, it, "e1") }, // not a temporary person
            { RemoveTemporaryPersonService.removeTemporaryPerson(context, it, "") },
            { RemovePersonService.removePerson(context, it, "e1", "c2") },
            { RemovePersonService.removePerson(context, it, "", "c1") }))

        assertEquals(listOf(120, 101, 120, 101), answers.map { it.first })
        assertEquals(listOf("person_not_found", "missing_parameter"), answers.take(2).map { it.second.getString("status") })
        assertNotNull(persons.getPersonByIdAndName("e1", "c1"))
    }

    @Test fun forceRecognizeConfirmsOnlyARecentConfusion() {
        fun force(data: JSONObject) = StartedServices.call { RecognizeService.startRecognizeAction(context, it, data, "force_recognize") }
        val request = JSONObject().put("external_id", "e1").put("company_id", "c1")

        val (none, noneBundle) = force(request)
        assertEquals(111, none)
        assertEquals("no_recent_confusion", noneBundle.getString("status"))
        assertEquals("e1", noneBundle.getString("external_id"))

        val confused = Person().apply { externalId = "e1"; embeddingPath = "c1" }
        FileUtils.items.add(confused)
        val (code, bundle) = force(request)
        assertEquals(100, code)
        assertEquals("c1", bundle.getString("company_id"))
        assertTrue(confused.lastRecognized > 0)

        assertEquals(101, force(JSONObject().put("external_id", "e1")).first)
    }
}
