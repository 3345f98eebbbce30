/*
 * Sync result holder: synced and updated entries as JSON, embeddingsNotActive as plain strings, a
 * sync timestamp and a success flag defaulting to false.
 */
package model

import org.json.JSONObject

data class EmbeddingsResponse(
    var embeddingsSynced: ArrayList<JSONObject>? = null,
    var embeddingsUpdated: ArrayList<JSONObject>? = null,
    var embeddingsNotActive: ArrayList<String>? = null,
    var lastSyncTime: Long? = null,
    var isSuccess: Boolean = false
)
