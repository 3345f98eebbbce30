package app.persistence

import io.realm.RealmObject
import io.realm.RealmQuery
import model.EmbeddingEntity
import model.Person

class RealmIdLookup {

    private val helper = RealmManager()

    fun existsById(id: String): Boolean {
        // The id exists only when the result is non-null and has a non-null first element.
        val copies = helper.deleteAllCopies(
            helper.openRealm().where(EmbeddingEntity::class.java)
                .equalTo("personId", id) as RealmQuery<RealmObject>
        ) as List<*>?
        return copies?.firstOrNull() != null
    }

    /**
     * Only a null result counts as absent here, so an empty non-null result still returns true.
     */
    fun existsByIds(ids: Array<String>): Boolean {
        return helper.deleteAllCopies(
            helper.openRealm().where(EmbeddingEntity::class.java)
                .`in`("personId", ids) as RealmQuery<RealmObject>
        ) != null
    }
}
