/*
 * Same shape as the single-person response, with persons as a JSONArray and no advice.
 */
package model

import org.json.JSONArray

data class JsonPersonsResponse(
    val code: Int,
    val status: String,
    val message: String? = null,
    val persons: JSONArray? = null,
    val externalId: String? = null
)
