package model

/**
 * Lists stay null until set; success defaults to false.
 */
data class EmbeddingsResponse(
    var embeddingsSynced: ArrayList<Any>? = null,
    var embeddingsUpdated: ArrayList<Any>? = null,
    var embeddingsNotActive: ArrayList<Any>? = null,
    var lastSyncTime: Long? = null,
    var success: Boolean = false
)
