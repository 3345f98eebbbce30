/*
 * Exercises PersonRepository on the Realm database: saving persons with their embeddings, finding
 * them by id, external id and company, replacing them and deleting them. It also covers the split
 * between temporary and permanent persons. Each test starts from an emptied database.
 * storedEmbeddings counts EmbeddingEntity rows directly, so embeddings left without a person still
 * show up.
 */
package app.audit

import io.realm.Realm
import model.EmbeddingEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Persons through the facade the program calls (app.audit.PersonRepository) on the Realm stand-in. */
@RunWith(RobolectricTestRunner::class)
class PersonRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var repository: PersonRepository

    @Before
    fun setUp() {
        RealmManager.getInstance().init(context)
        assertTrue(RealmManager.getInstance().clearAll())
        repository = PersonRepository.getInstance(context)
    }

    private fun storedEmbeddings(): Int {
        // Opens its own Realm on the default configuration and closes it after counting every
        // embedding row, whether or not a person refers to it.
        val realm = Realm.getInstance(Realm.getDefaultConfiguration())
        return realm.where(EmbeddingEntity::class.java).findAll().size.also { realm.close() }
    }

    @Test
    fun personsAreSavedFoundReplacedAndDeletedWithTheirEmbeddings() {
        val vector = doubleArrayOf(0.1, 0.2, 0.3)
        // A permanent person, with its company passed as embeddingPath.
        repository.createOrUpdatePerson("p1", "ext1", listOf(vector, vector), lastSynced = 50L,
            embeddingPath = "company-ext", thumbnailPath = "company-id")
        // No id and a lastTemporaryRegister time make this the temporary person.
        repository.createOrUpdatePerson(externalId = "tmp1", embeddings = listOf(vector),
            lastTemporaryRegister = System.currentTimeMillis())

        // found by external id and company (kept in embeddingPath), by id, listed and counted
        assertEquals("p1", repository.getPersonByExternalIdAndCompany("ext1", "company-ext")!!.id)
        // The same external id under another company finds nothing.
        assertNull(repository.getPersonByExternalIdAndCompany("ext1", "other-company"))
        val stored = repository.getPersonById("p1")!!
        assertEquals(2, stored.embeddings.size)
        assertEquals(3, stored.embeddings[0]!!.getEmbeddingArray().size)
        assertEquals(50L, repository.getEmbeddingsForPerson("ext1").single().lastSynced)
        assertEquals(2, repository.getAllPersons().size)
        // countCachedEmbeddings answers 2 while the table holds 3 rows (2 for p1 and 1 for tmp1).
        assertEquals(2, repository.countCachedEmbeddings())
        assertEquals(3, storedEmbeddings())

        // temporary vs permanent
        assertNotNull(repository.getPersonByExternalId("tmp1"))
        // getPersonByExternalId finds only the temporary person, so the permanent ext1 is not
        // returned.
        assertNull(repository.getPersonByExternalId("ext1"))

        // saving under the same id replaces the person and drops its old embeddings
        repository.createOrUpdatePerson("p1", "ext1", listOf(vector), embeddingPath = "company-ext")
        assertEquals(1, repository.getPersonById("p1")!!.embeddings.size)
        // 3 rows minus p1's 2 old embeddings plus 1 new one leaves 2, so the replaced embeddings
        // are deleted.
        assertEquals(2, storedEmbeddings())

        // deletePersons removes permanent persons only, with their embeddings
        val temporaryId = repository.getPersonByExternalId("tmp1")!!.id!!
        // The temporary id is passed too, but only p1 and its single embedding go, leaving tmp1's
        // embedding.
        repository.deletePersons(arrayOf("p1", temporaryId))
        assertNull(repository.getPersonById("p1"))
        assertNotNull(repository.getPersonById(temporaryId))
        assertEquals(1, storedEmbeddings())

        // a temporary person is removed by its external id, embeddings included
        assertTrue(repository.deleteLocalPerson("tmp1"))
        // A second delete of the same external id finds nothing and answers false.
        assertFalse(repository.deleteLocalPerson("tmp1"))
        assertEquals(0, repository.getAllPersons().size)
        assertEquals(0, storedEmbeddings())
        // deleteByIds answers false when no id matches.
        assertFalse(app.persistence.RealmIdLookup().deleteByIds(arrayOf("none")))
    }

    @Test
    fun removingAPersonByCompanyKeepsOtherCompaniesPersons() {
        repository.createOrUpdatePerson("a", "ext", listOf(doubleArrayOf(1.0)), embeddingPath = "c1")
        repository.createOrUpdatePerson("b", "ext", listOf(doubleArrayOf(2.0)), embeddingPath = "c2")

        // Two persons share an external id under different companies; removal under c1 must keep b
        // and its embedding.
        assertTrue(repository.removePerson("ext", "c1"))

        assertNull(repository.getPersonById("a"))
        assertEquals("b", repository.getPersonByExternalIdAndCompany("ext", "c2")!!.id)
        assertEquals(1, storedEmbeddings())
    }
}
