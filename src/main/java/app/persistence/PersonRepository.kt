/*
 * Reads and writes Person records through a helper from the same package. Most methods build a
 * Person query from helper.openRealm(), cast it to RealmQuery<RealmObject> for the helper, and
 * cast the result back to Person types. Lookups go through helper.queryList, and the getTags*
 * methods go through helper.deleteAllCopies. The getTags* methods reduce the matched person or
 * persons to the personId of each embedding and return a Pair of a found flag and those tags.
 * Temporary rows have a nonzero lastTemporaryRegister, and permanent ones have 0.
 */
package app.persistence

import io.realm.RealmObject
import io.realm.RealmQuery
import model.Person

class PersonRepository {

    private val helper = RealmManager()

    fun save(person: Person): Person {
        return helper.save(person) as Person
    }

    // Deletes what the query matches and returns the first deleted copy: the getTags* callers
    // remove the person they read.
    private fun firstCopy(query: RealmQuery<*>): Any? {
        val copies = helper.deleteAllCopies(query as RealmQuery<RealmObject>)
        return copies.firstOrNull()
    }

    /**
     * Returns every person with this externalId, or an empty list.
     */
    fun findAllByExternalId(externalId: String): ArrayList<Person> {
        val query = helper.openRealm().where(Person::class.java)
            .equalTo("externalId", externalId)
        return helper.queryList(query as RealmQuery<RealmObject>) as ArrayList<Person>
    }

    /**
     * Only temporary rows qualify, and the first one in the list that queryList returns is used.
     */
    fun findTemporaryByExternalId(externalId: String): Person? {
        val query = helper.openRealm().where(Person::class.java)
            .equalTo("externalId", externalId)
            .notEqualTo("lastTemporaryRegister", 0L)
        val person = helper.queryList(query as RealmQuery<RealmObject>) as ArrayList<Person>
        if (person.isNotEmpty()) {
            return person[0]
        }
        return null
    }

    /**
     * A match always gives true, even with no embeddings. For example, embeddings with personIds a
     * and b give (true, [a, b]), and no match gives (false, []).
     */
    fun getTagsById(id: String): Pair<Boolean, ArrayList<String>> {
        val tags = ArrayList<String>()
        val person = firstCopy(
            helper.openRealm().where(Person::class.java)
                .equalTo("id", id)
        ) as Person?

        if (person != null) {
            for (e in person.embeddings)
                // The string template turns a null personId into the text "null" rather than
                // skipping it.
                tags.add("${e.personId}")
            return Pair(true, tags)
        }

        return Pair(false, tags)
    }

    /**
     * Same reduction as getTagsById, but it is limited to temporary rows with this externalId.
     */
    fun getTemporaryTagsByExternalId(externalId: String): Pair<Boolean, ArrayList<String>> {
        val tags = ArrayList<String>()
        val person = firstCopy(
            helper.openRealm().where(Person::class.java)
                .equalTo("externalId", externalId)
                .notEqualTo("lastTemporaryRegister", 0L)
        ) as Person?

        if (person != null) {
            for (e in person.embeddings)
                tags.add("${e.personId}")
            return Pair(true, tags)
        }

        return Pair(false, tags)
    }

    /**
     * A null companyExternalId matches only rows whose embeddingPath (the company external id) is null.
     */
    fun findByExternalIdAndCompany(externalId: String, companyExternalId: String?): Person? {
        val query = helper.openRealm().where(Person::class.java)
            .equalTo("externalId", externalId)
            .equalTo("embeddingPath", companyExternalId)
        val persons = helper.queryList(query as RealmQuery<RealmObject>) as ArrayList<Person>
        if (persons.isNotEmpty()) {
            return persons[0]
        }
        return null
    }

    /**
     * Uses the same filter as findByExternalIdAndCompany, and the first match is reduced to tags
     * through firstCopy.
     */
    fun getTagsByExternalIdAndCompany(externalId: String, companyExternalId: String?): Pair<Boolean, ArrayList<String>> {
        val tags = ArrayList<String>()
        val query = helper.openRealm().where(Person::class.java)
            .equalTo("externalId", externalId)
            .equalTo("embeddingPath", companyExternalId)
        val person = firstCopy(query) as Person?

        if (person != null) {
            for (e in person.embeddings)
                tags.add("${e.personId}")
            return Pair(true, tags)
        }

        return Pair(false, tags)
    }

    /**
     * Returns null instead of an empty list, so callers have to check for null.
     */
    fun findByIds(ids: Array<String>): ArrayList<Person>? {
        val query = helper.openRealm().where(Person::class.java)
            .`in`("id", ids)

        val persons = helper.queryList(query as RealmQuery<RealmObject>) as ArrayList<Person>

        return if (persons.isNotEmpty()) {
            persons
        } else {
            null
        }
    }

    /**
     * Only rows with lastTemporaryRegister equal to 0 are included, and they are deleted. foundAny
     * turns true for each returned person, even one without embeddings, and a null element throws.
     */
    fun getTagsByIds(ids: Array<String>): Pair<Boolean, ArrayList<String>> {
        val tags = ArrayList<String>()
        var foundAny = false

        val query = helper.openRealm().where(Person::class.java)
            .equalTo("lastTemporaryRegister", 0L).and()
            .`in`("id", ids)

        // Example: with ids [p1, p2], where p1 is permanent with two embeddings and p2 is
        // temporary, only p1 is returned, which gives (true, two tags).
        val persons = helper.deleteAllCopies(query as RealmQuery<RealmObject>)

        if (persons != null) {
            for (person in persons as ArrayList<Person?>) {
                for (e in person!!.embeddings)
                    tags.add("${e.personId}")
                foundAny = true
            }
        }

        return Pair(foundAny, tags)
    }

    /**
     * Returns permanent persons whose externalId is not in the array. For example, with [x], every
     * permanent row except those with externalId x is returned.
     */
    fun findPermanentNotInExternalIds(externalIds: Array<String>): ArrayList<Person> {
        val query =  helper.openRealm().where(Person::class.java)
            .equalTo("lastTemporaryRegister", 0L).and()
            .not().`in`("externalId", externalIds)
        return helper.queryList(query as RealmQuery<RealmObject>) as ArrayList<Person>
    }

    fun findById(id: String): Person? {
        val query = helper.openRealm().where(Person::class.java)
            .equalTo("id", id)
        val persons = helper.queryList(query as RealmQuery<RealmObject>) as ArrayList<Person>
        // Takes the first of the matches, or null when there are none.
        return if (persons.isNotEmpty()) {
            persons[0]
        } else {
            null
        }
    }

    fun findAll(): ArrayList<Person> {
        return helper.findAllOf(Person::class.java as Class<RealmObject>) as ArrayList<Person>
    }

    fun countRecognizedSince(since: Long): Int {
        // The condition is built as text. For example, since = 1000 gives "lastRecognized >=
        // 1000", which is passed to helper.count.
        val condition = "lastRecognized >= $since"
        return helper.count(Person::class.java as Class<RealmObject>, condition)
    }

    fun countAll(): Int {
        return helper.count(Person::class.java as Class<RealmObject>)
    }
}
