/*
 * Realm object for a person keyed by id, linking photo paths, embeddings and SVM files, with
 * timestamps that default to 0 and optional thumbnail and embedding paths. toJson exports only id
 * and externalId, under the keys id_brarovio and external_id.
 */
package model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONException
import org.json.JSONObject

open class Person : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var externalId: String? = null
    var photoPaths: RealmList<String> = RealmList()
    var lastRecognized: Long = 0L
    var lastTemporaryRegister: Long = 0L
    var embeddings: RealmList<EmbeddingEntity> = RealmList()
    var svmFiles: RealmList<SVMFile> = RealmList()
    var lastSynced: Long = 0L
    var thumbnailPath: String? = null
    var embeddingPath: String? = null

    fun addPhotoPath(path: String) {
        photoPaths.add(path)
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val personObject = JSONObject()
        // JSONObject.put with a null value removes the key, so a null id or externalId is left out
        // of the JSON.
        personObject.put("id_brarovio", id)
        personObject.put("external_id", externalId)
        return personObject
    }

    /**
     * Leaves out embeddings, thumbnailPath and embeddingPath.
     */
    override fun toString(): String {
        return "Person(id=$id, externalId=$externalId, photoPaths=$photoPaths, lastRecognized=$lastRecognized, " +
                "lastTemporaryRegister=$lastTemporaryRegister, svmFiles=$svmFiles, lastSynced=$lastSynced)"
    }
}
