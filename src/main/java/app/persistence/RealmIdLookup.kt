package app.persistence

import io.realm.RealmObject
import io.realm.RealmQuery
import model.EmbeddingEntity
import model.Person

class RealmIdLookup {

    private val helper = RealmManager()

    fun deleteById(id: String): Boolean {
        // Deletes the embeddings with this personId; true when there was one.
        val copies = helper.deleteAllCopies(
            helper.openRealm().where(EmbeddingEntity::class.java)
                .equalTo("personId", id) as RealmQuery<RealmObject>
        )
        return copies.firstOrNull() != null
    }

    /**
     * True when any of the ids was found. Like deleteById, it deletes what it finds: the callers
     * remove embeddings through it.
     */
    fun deleteByIds(ids: Array<String>): Boolean {
        return helper.deleteAllCopies(
            helper.openRealm().where(EmbeddingEntity::class.java)
                .`in`("personId", ids) as RealmQuery<RealmObject>
        ).isNotEmpty()
    }
}
