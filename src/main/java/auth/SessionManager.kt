/*
 * Keeps the app's login state in AuthStorage. authenticate checks a bearer token against the
 * configured API's user endpoint and stores the username and token on success. isLoggedIn and
 * getToken read that token back. clearAllData asks DAOService to drop the database, resets the
 * embedder, then waits on a latch for the service's result; only a success code clears the
 * credentials and sync paging state.
 */
package auth

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import br.com.brarovio.lib.service.DAOService
import br.com.brarovio.lib.service.ServiceResultReceiver
import app.face.EmbedderStrategy
import com.github.kittinunf.fuel.httpGet
import model.AuthStorage
import model.Settings
import model.SyncPreferences
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.CountDownLatch

class SessionManager(private val context: Context) {

    private val store    = AuthStorage(context)
    private val syncPreferences = SyncPreferences(context)

    fun getToken(): String? = store.authToken

    fun clearAllData(): Boolean {
        var cleared = false
        // With no stored token, this returns false without starting the database drop.
        if (!isLoggedIn()) return cleared

        val receiver = ServiceResultReceiver(Handler(Looper.getMainLooper()))
        val latch = CountDownLatch(1)
        // The handler uses the main looper, so this callback runs on the main thread while the
        // caller waits on the latch.
        receiver.setReceiver { resultCode: Int?, resultData: Bundle? ->
            Log.d("VENDOR-DROP", "cleanAllPreviousData: $resultCode $resultData")
            if (resultCode != null && resultCode == CODE.SUCCESS) {
                store.setAuthUsername(null)
                store.setAuthToken(null)
                resetSettings()
                cleared = true
            }
            latch.countDown()
        }

        DAOService.startActionDropDatabase(context, receiver)
        EmbedderStrategy.selectEmbedder(context).embedder.reset()

        // Blocks until the drop service reports back through the receiver
        latch.await()
        return cleared
    }

    /**
     * Puts sync paging back to page 0 with limit 10 and timestamp 0, so the next sync starts from
     * the beginning.
     */
    private fun resetSettings() {
        syncPreferences.setLast(false)
        syncPreferences.setCurrentPage(0)
        syncPreferences.setCurrentLimit(10)
        syncPreferences.setCurrentInitTimestamp(0L)
    }

    fun isLoggedIn(): Boolean = store.authToken != null

    /**
     * Returns a two-item list: the "user" JSON object or null, then a status flag. On HTTP 200 the
     * flag is true even if the body lacks "user", in which case nothing is stored. Any other
     * status gives null and false.
     */
    fun authenticate(token: String): List<Any?> {
        val apiUrl = Settings(context).apiUrl + "/api/user"
        Log.d("VENDOR-LIB-AUTH", "Entrou StoreAuth")
        var returnData: JSONObject? = null
        val returnStatus = true
        val (_, response, result) = apiUrl
            .httpGet()
            .header("Content-Type" to "application/json")
            .header("Authorization" to "Bearer $token")
            .responseString()
        val (responseString, error) = result

        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            val jsonObject = JSONObject(responseString!!)
            if (jsonObject.has("user")) {
                returnData = jsonObject.getJSONObject("user")
                store.setAuthUsername(returnData.getString("username"))
                store.setAuthToken(token)
                Log.d("VENDOR-LIB-AUTH", "authenticate: $returnData")
            }
        } else {
            Log.d("VENDOR-LIB-AUTH", "error >>> $apiUrl, $error")
            return listOf(null, false)
        }
        return listOf(returnData, returnStatus)
    }
}
