/*
 * Wraps Realm database access. Each public method opens a Realm from a configuration cached in the
 * companion, does its work, and closes the Realm before returning. Most of them run a private
 * helper inside executeTransaction, and that helper fills a list the caller supplied. Results are
 * returned as copyFromRealm copies, so they stay usable after the close. Apart from openRealm,
 * every public method handles an exception the same way: it prints it, reports it to
 * ErrorReporter, closes the Realm if one was opened, and rethrows it.
 */
package app.persistence

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import analytics.ErrorReporter

class RealmManager {
    private val errorReporter = ErrorReporter.getInstance()

    /**
     * Returns an open Realm that the caller must close. The first call stores the default
     * configuration in the companion, and later calls reuse it, so a default configuration set
     * after that first call is not used here. Failures are reported and rethrown.
     */
    fun openRealm(): Realm {
        return try {
            if (configuration == null) {
                configuration = Realm.getDefaultConfiguration()
            }
            Realm.getInstance(configuration)
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.report(e.localizedMessage, e)
            throw e
        }
    }

    /**
     * Returns copies of every object matching the raw predicate string. The list is empty when
     * nothing matches.
     */
    fun queryEntries(entryClass: Class<RealmObject>, query: String): ArrayList<RealmObject> {
        var realm: Realm? = null
        return try {
            realm = openRealm()
            val entries = ArrayList<RealmObject>()
            realm.executeTransaction { connection: Realm? ->
                collectByPredicate(realm, entryClass, query, entries)
            }
            realm.close()
            entries
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.report(e.localizedMessage, e)
            realm?.close()
            throw e
        }
    }

    // Deletes the first entry matching the predicate and returns a detached copy of it.
    fun popFirst(entryClass: Class<RealmObject>, query: String): RealmObject? {
        var realm: Realm? = null
        return try {
            realm = openRealm()
            // This is assigned inside the transaction lambda. It stays null when no object
            // matches, and in that case nothing is deleted.
            var entry: RealmObject? = null
            val finalRealm: Realm? = realm
            realm.executeTransaction { connection: Realm? ->
                entry = removeFirstMatch(finalRealm, entryClass, query)
            }
            realm.close()
            entry
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.report(e.localizedMessage, e)
            realm?.close()
            throw e
        }
    }

    /**
     * Writes the object with insertOrUpdate and returns the same instance that was passed in, not
     * a managed one.
     */
    fun save(entry: RealmObject): RealmObject {
        var realm: io.realm.Realm? = null
        return try {
            realm = openRealm()
            realm.executeTransaction { connection: io.realm.Realm? ->
               insertEntry(realm, entry)
            }
            realm.close()
            entry
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.report(e.localizedMessage, e)
            realm?.close()
            throw e
        }
    }

    // Deletes every entry of the query and returns detached copies of them.
    fun deleteAllCopies(query: RealmQuery<RealmObject>): ArrayList<RealmObject> {
        var realm: Realm? = null
        return try {
            val objects = ArrayList<RealmObject>()
            realm = openRealm()
            // The helper copies each object before deleting it, because a deleted managed object
            // can no longer be read.
            realm.executeTransaction { connection: Realm? ->
                deleteQueryCopies(query, objects, realm)
            }
            realm.close()
            objects
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.report(e.localizedMessage, e)
            realm?.close()
            throw e
        }
    }

    /**
     * Works like queryEntries but takes a query the caller built, and its findAll runs inside this
     * method's transaction.
     */
    fun queryList(query: RealmQuery<RealmObject>): ArrayList<RealmObject> {
        var realm: Realm? = null
        return try {
            val db: Realm = openRealm()
            realm = db
            val entries = ArrayList<RealmObject>()
            db.executeTransaction { connection: Realm? ->
                collectFromQuery(query, entries, db)
            }
            db.close()
            entries
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.report(e.localizedMessage, e)
            realm?.close()
            throw e
        }
    }

    /**
     * Returns copies of every stored object of the class, or an empty list when there are none.
     */
    fun findAllOf(entryClass: Class<RealmObject>): ArrayList<RealmObject> {
        var realm: Realm? = null
        return try {
            realm = openRealm()
            val entries = ArrayList<RealmObject>()
            val finalRealm: Realm? = realm
            realm.executeTransaction { connection: Realm? ->
                collectAll(finalRealm, entryClass, entries)
            }
            realm.close()
            entries
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.report(e.localizedMessage, e)
            realm?.close()
            throw e
        }
    }

    // Returns detached copies of at most topCount entries, sorted by sortBy.
    fun queryTopSorted(
        entryClass: Class<RealmObject>,
        sortBy: String,
        topCount: Int
    ): ArrayList<RealmObject> {
        var realm: Realm? = null
        return try {
            realm = openRealm()
            val entries = ArrayList<RealmObject>()
            val finalRealm: Realm? = realm
            realm.executeTransaction { connection: Realm? ->
                collectSorted(finalRealm, entryClass, sortBy, topCount, entries)
            }
            realm.close()
            entries
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.report(e.localizedMessage, e)
            realm?.close()
            throw e
        }
    }

    /**
     * Runs outside any transaction. A null query counts every object of the class.
     */
    fun count(entryClass: Class<RealmObject>, query: String? = null): Int {
        var realm: Realm? = null
        return try {
            realm = openRealm()
            // rawPredicate adds the condition to q in place, which is why its return value is not
            // kept.
            val q = realm.where(entryClass)
            if (query != null) {
                q.rawPredicate(query)
            }
            val count: Int = q.findAll().size
            realm.close()
            count
        } catch (e: Exception) {
            e.printStackTrace()
            errorReporter.report(e.localizedMessage, e)
            realm?.close()
            throw e
        }
    }

    companion object {
        /**
         * Shared by all instances and null until the first openRealm call. After that it is never
         * reset.
         */
        private var configuration: RealmConfiguration? = null
    }

    private fun collectByPredicate(
        realm: Realm?, entryClass: Class<RealmObject>,
        query: String, entries: ArrayList<RealmObject>
    ) {
        // The raw predicate string is parsed by Realm at this point, so a malformed query throws
        // here and ends up in the caller's catch.
        val results: RealmResults<RealmObject>? =
            realm!!.where<RealmObject>(entryClass).rawPredicate(query).findAll()
        if (results == null || results.size <= 0) {
            return
        }
        for (entry in results) {
            // The copy is made with the same Realm the query ran on, inside the open transaction.
            val copy = realm.copyFromRealm(entry)
            entries.add(copy)
        }
    }

    private fun removeFirstMatch(
        realm: Realm?,
        entryClass: Class<RealmObject>,
        query: String
    ): RealmObject? {
        // findFirst yields null when nothing matches, and the method then returns null without
        // deleting anything.
        val entry: RealmObject = realm!!.where<RealmObject>(entryClass).rawPredicate(query).findFirst() ?: return null
        // The copy is taken before deleteFromRealm, because the managed object becomes invalid
        // once it is deleted.
        val o: RealmObject = realm.copyFromRealm(entry)
        entry.deleteFromRealm()
        return o
    }

    private fun insertEntry(connection: Realm?, entry: RealmObject) {
        connection!!.insertOrUpdate(entry)
    }

    private fun deleteQueryCopies(
        q: RealmQuery<RealmObject>, objects: ArrayList<RealmObject>,
        connection: Realm?
    ) {
        // The query is evaluated in full before the loop starts, and each object is copied and
        // then deleted in turn.
        for (e in q.findAll()) {
            val copy = connection!!.copyFromRealm(e)
            objects.add(copy)
            e.deleteFromRealm()
        }
    }

    private fun collectFromQuery(
        q: RealmQuery<RealmObject>, entries: ArrayList<RealmObject>,
        connection: Realm?
    ) {
        val rawEntries: RealmResults<RealmObject>? = q.findAll()
        // A null or empty result leaves entries untouched.
        if (rawEntries != null && rawEntries.size > 0) {
            for (e in rawEntries) {
                val copy = connection!!.copyFromRealm(e)
                entries.add(copy)
            }
        }
    }

    private fun collectAll(realm: Realm?, entryClass: Class<RealmObject>, entries: ArrayList<RealmObject>) {
        val rawEntries: RealmResults<RealmObject>? = realm!!.where<RealmObject>(entryClass).findAll()
        if (rawEntries != null && rawEntries.size > 0) {
            for (e in rawEntries) {
                val copy = realm.copyFromRealm(e)
                entries.add(copy)
            }
        }
    }

    private fun collectSorted(
        realm: Realm?, entryClass: Class<RealmObject>, sort: String,
        topCount: Int, entries: ArrayList<RealmObject>
    ) {
        // sort with only a field name orders ascending, so topCount takes the smallest values of
        // that field.
        val rawEntries: RealmResults<RealmObject>? = realm!!.where<RealmObject>(entryClass).sort(sort).findAll()
        if (rawEntries == null) {
            return
        }
        // count is clamped to min(size, topCount). For example, 10 results with topCount 3 give 3,
        // and 2 results with topCount 5 give 2.
        var count = rawEntries.size
        count = if (count < topCount) {
            count
        } else {
            topCount
        }
        // A topCount of zero or below leaves entries empty.
        if (count <= 0) {
            return
        }
        for (i in 0 until count) {
            // The index is always below size after the clamp, so the element is present.
            val e: RealmObject = rawEntries[i]!!
            val copy = realm.copyFromRealm(e)
            entries.add(copy)
        }
    }
}
