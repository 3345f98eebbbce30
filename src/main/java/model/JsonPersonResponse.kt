/*
 * Only code and status are required; message, person JSON, externalId and advice default to null.
 */
package model

import org.json.JSONObject

data class JsonPersonResponse(
    val code: Int,
    val status: String,
    val message: String? = null,
    val person: JSONObject? = null,
    val externalId: String? = null,
    val advice: String? = null
)
