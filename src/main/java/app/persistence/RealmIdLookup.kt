package app.persistence

import io.realm.RealmObject
import io.realm.RealmQuery
import model.EmbeddingEntity
import model.Person

class RealmIdLookup {

    private val helper = RealmManager()

    fun existsById(id: String): Boolean {
        // The id exists only when the result is non-null and has a non-null first element. The
        // matching embeddings are deleted: the callers remove embeddings through this.
        val copies = helper.deleteAllCopies(
            helper.openRealm().where(EmbeddingEntity::class.java)
                .equalTo("personId", id) as RealmQuery<RealmObject>
        ) as List<*>?
        return copies?.firstOrNull() != null
    }

    /**
     * True when any of the ids was found. Like existsById, it deletes what it finds: the callers
     * remove embeddings through it.
     */
    fun existsByIds(ids: Array<String>): Boolean {
        return helper.deleteAllCopies(
            helper.openRealm().where(EmbeddingEntity::class.java)
                .`in`("personId", ids) as RealmQuery<RealmObject>
        ).isNotEmpty()
    }
}
