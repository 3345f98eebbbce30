/*
 * Wraps a person store and an embedding-id store behind blocking calls. Every public method except
 * the two count methods starts a coroutine on Dispatchers.IO, waits on a one-count CountDownLatch,
 * and then returns whatever the coroutine wrote into a local variable, so the calling thread stays
 * blocked until the store work ends. Removals delete embedding records from embeddingStore by tag
 * and add the affected external ids to settings.removedPersons, a set that all deletions share.
 * One instance is kept in the companion object.
 */
package app.audit

import android.content.Context
import android.util.Log
import app.persistence.RealmIdLookup
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.EmbeddingEntity
import model.Person
import model.Settings

/**
 * The constructor is private, so getInstance is the only way to get an instance, and its context
 * goes to Settings.
 */
class PersonRepository private constructor(context: Context) {

    private val personStore: app.persistence.PersonRepository =  app.persistence.PersonRepository()
    private val embeddingStore = RealmIdLookup()
    private val settings = Settings(context)

    companion object {
        private var instance: PersonRepository? = null
        // The instance is created on the first call, and later calls return it and ignore their
        // context argument.
        fun getInstance(context: Context): PersonRepository {
            if (instance == null) {
                instance = PersonRepository(context)
            }
            return instance!!
        }
    }

    fun getPermanentPersonsNotIn(externalIds: Array<String>): ArrayList<Person> {
        // The latch is counted down only after persons is assigned, and await orders that write
        // before the return reads it, so the caller never sees the initial empty list unless the
        // store returned one.
        val latch = CountDownLatch(1)
        var persons: ArrayList<Person> = ArrayList()
        CoroutineScope(Dispatchers.IO).launch{
            persons = personStore.findPermanentNotInExternalIds(externalIds)
            latch.countDown()
        }
        latch.await()
        return persons
    }

    /**
     * The result is true whatever the lookup finds; erased only decides whether externalId is
     * recorded in settings.
     */
    fun removePerson(externalId: String, company: String?): Boolean{
        val latch = CountDownLatch(1)
        var erased = false
        CoroutineScope(Dispatchers.IO).launch{
            // The first element of the pair decides the settings update, and the second holds the
            // tags, each of which is deleted from embeddingStore one by one.
            val tags = personStore.getTagsByExternalIdAndCompany(externalId, company)
            erased = tags.first
            for (tag in tags.second) {
                embeddingStore.deleteById(tag);
            }
            if(erased) {
                // orEmpty covers a missing stored set, and the copy is changed and written back
                // whole; adding an id already present leaves the set unchanged.
                val removed = settings.removedPersons.orEmpty().toMutableSet()
                removed.add(externalId) // agrega un elemento
                settings.removedPersons = removed
            }
            latch.countDown()
        }
        latch.await()
        return true
    }

    fun getEmbeddingsForPerson(externalId: String): ArrayList<Person> {
        val latch = CountDownLatch(1)
        var embeddings: ArrayList<Person> = ArrayList()
        CoroutineScope(Dispatchers.IO).launch{
            embeddings = personStore.findAllByExternalId(externalId)
            latch.countDown()
        }
        latch.await()
        return embeddings
    }

    /**
     * Returns tags.first, and embeddings and settings are touched only when it is true.
     */
    fun deletePersons(ids: Array<String>): Boolean {
        val latch = CountDownLatch(1)
        var deleted = false
        CoroutineScope(Dispatchers.IO).launch{
            val persons = personStore.findByIds(ids)
            val tags = personStore.getTagsByIds(ids)
            deleted = tags.first
            if(tags.first) {
                // All tags are deleted in a single call instead of one call per tag.
                embeddingStore.deleteByIds(tags.second.toTypedArray())
                val removed = settings.removedPersons.orEmpty().toMutableSet() // copia como MutableSet
                // The stored entries are the external ids of the matched records, not the record
                // ids passed in, so settings holds the same kind of key as removePerson.
                removed.addAll(persons!!.map { it.externalId!! }) // agrega todos los items
                settings.removedPersons = removed
            }
            latch.countDown()
        }
        latch.await()
        return deleted
    }

    fun getPersonById(id: String): Person? {
        val latch = CountDownLatch(1)
        var person: Person? = null
        CoroutineScope(Dispatchers.IO).launch{
            person = personStore.findById(id)
            latch.countDown()
        }
        latch.await()
        return person
    }

    fun getPersonByExternalIdAndCompany(externalId: String, company: String?): Person? {
        val latch = CountDownLatch(1)
        var person: Person? = null
        CoroutineScope(Dispatchers.IO).launch{
            person = personStore.findByExternalIdAndCompany(externalId, company)
            latch.countDown()
        }
        latch.await()
        return person
    }


    /**
     * Only temporary tags for externalId are looked up and deleted, and the stored person and
     * settings are left unchanged.
     */
    fun deleteLocalPerson(externalId: String): Boolean {
        val latch = CountDownLatch(1)
        var remove = true
        CoroutineScope(Dispatchers.IO).launch{
            val tags = personStore.getTemporaryTagsByExternalId(externalId)
            remove = tags.first
            // With any tags, the result is the last deleteById answer; with none, it is
            // tags.first.
            for (tag in tags.second) {
                remove = embeddingStore.deleteById(tag)
            }
            latch.countDown()
        }
        latch.await()

        return remove
    }

    fun getPersonByExternalId(externalId: String): Person? {
        val latch = CountDownLatch(1)
        var person: Person? = null
        CoroutineScope(Dispatchers.IO).launch{
            // Only temporary records are searched, unlike getPersonByExternalIdAndCompany.
            person = personStore.findTemporaryByExternalId(externalId)
            latch.countDown()
        }
        latch.await()
        return person
    }

    fun getAllPersons(): ArrayList<Person> {
        val latch = CountDownLatch(1)
        var persons: ArrayList<Person> = ArrayList()
        CoroutineScope(Dispatchers.IO).launch{
            try {
                persons = personStore.findAll()
            } catch (e: Exception) {
                Log.e("ACME", e.localizedMessage, e)
            }
            latch.countDown()
        }
        latch.await()
        return persons
    }


    /**
     * A null id gets a new random UUID, while a given id is reused so the rebuilt record replaces
     * the old one. For example, id "p1" with two embeddings deletes the old embedding ids and then
     * saves "p1" with two fresh entities.
     */
    fun createOrUpdatePerson(
        id: String? = null,
        externalId: String,
        embeddings: List<DoubleArray>,
        photoUri: String? = null,
        lastTemporaryRegister: Long = 0L,
        lastSynced: Long = 0L,
        embeddingPath: String? = null,
        thumbnailPath: String? = null
    ): Person {
        val latch = CountDownLatch(1)
        var person: Person = Person()
        CoroutineScope(Dispatchers.IO).launch {
            if (id != null) {
                val recover = getPersonById(id)
                recover?.let {

                    // Each stored embedding is deleted from embeddingStore before the old local
                    // record is deleted and rebuilt under the same id.
                    for (embeddingEntity in it.embeddings) {
                        embeddingStore.deleteById(embeddingEntity?.personId!!)
                    }
                    personStore.getTagsById(id)
                }
                person.id = id
            } else {
                person.id = UUID.randomUUID().toString()
            }

            person.externalId = externalId
            person.lastTemporaryRegister = lastTemporaryRegister
            person.thumbnailPath = thumbnailPath
            person.embeddingPath = embeddingPath
            // Zero is read as "not given", so the Person keeps its own default lastSynced.
            if(lastSynced != 0L) person.lastSynced = lastSynced
            if (photoUri != null) {
                person.addPhotoPath(photoUri)
            }
            // Each DoubleArray becomes its own EmbeddingEntity named after externalId with a new
            // random personId, so three arrays give three entities.
            for (embedding in embeddings) {
                val embeddingEntity = EmbeddingEntity()
                embeddingEntity.name = externalId
                embeddingEntity.personId = UUID.randomUUID().toString()
                embeddingEntity.addEmbedding(embedding)
                person.embeddings.add(embeddingEntity)
            }

            personStore.save(person)
            latch.countDown()
        }
        latch.await()
        // Logged after await so the fully saved person is printed.
        Log.d("REPOSITORY", "saveOrUpdatePerson: $person")
        return person
    }

    /**
     * Unlike the other methods, both counts run directly on the caller's thread with no coroutine
     * or latch.
     */
    fun countRecentlyRecognized(since: Long): Int {
        Log.d("ACME-REALM-DEBUG", "countRecentlyRecognized")
        return personStore.countRecognizedSince(since)
    }

    fun countCachedEmbeddings(): Int {
        return personStore.countAll()
    }
}
