/*
 * Realm object storing one embedding as a list of doubles, keyed by personId, with name indexed
 * for queries.
 */
package model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class EmbeddingEntity : RealmObject() {
    @PrimaryKey
    var personId: String? = null

    @Index
    var name: String? = null
    var embedding: RealmList<Double> = RealmList()

    /**
     * Appends rather than replaces: two calls with 128 values each leave 256.
     */
    fun addEmbedding(newEmbedding: DoubleArray) {
        for (num in newEmbedding) {
            embedding.add(num)
        }
    }

    fun getEmbeddingArray(): DoubleArray {
        return embedding.toDoubleArray()
    }
}
