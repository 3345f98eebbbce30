/*
 * Runs authentication requests as background intents: callers use startAuthAction to pack a method
 * name, optional JSON and a ResultReceiver into an intent, and onHandleIntent dispatches it by
 * action to the authenticate, check or revoke handler. Every handler answers through the supplied
 * ResultReceiver with a result code and a bundle, not through a return value. A SessionManager is
 * built fresh for each intent before dispatch, and the handlers read it through the shared
 * mAuthentication field. Authentication itself runs in a coroutine on the IO dispatcher and
 * replies from the main dispatcher, so its handler returns before the answer is sent.
 */
package br.com.brarovio.lib.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.ResultReceiver
import android.util.Log
import auth.SessionManager
import auth2.AuthChecker
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.util.FileUtils

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class AuthService : IntentService("AuthService"), AuthChecker {

    /**
     * Set by the check and revoke handlers from each intent's extra; the authenticate path keeps
     * its own local copy instead.
     */
    private lateinit var resultReceiver: ResultReceiver
    /**
     * Replaced in onHandleIntent for every intent, so each handler starts with a SessionManager
     * created for the current request.
     */
    private lateinit var mAuthentication: SessionManager

    companion object {
        const val TAG = "RECOGNIZE-SERVICE"

        /**
         * Intent actions that onHandleIntent maps to handlers; startAuthAction translates the
         * public method names below into these.
         */
        private const val ACTION_AUTHENTICATE = "br.com.brarovio.lib.service.action.AUTHENTICATE"
        private const val ACTION_CHECK_IS_AUTHENTICATED = "br.com.brarovio.lib.service.action.CHECKISAUTHENTICATED"
        private const val ACTION_REVOKE = "br.com.brarovio.lib.service.action.REVOKE"

        /**
         * Extra keys: the JSON payload travels as its string form and the receiver as a
         * parcelable.
         */
        private const val PARAM_JSON_OBJECT = "br.com.brarovio.lib.service.action.JSONOBJECT"
        private const val PARAM_RESULT_RECEIVER = "br.com.brarovio.lib.service.action.RESULTRECEIVER"

        private const val AUTH_SERVICE = "AuthService"
        private const val AUTHENTICATE = "authenticate"
        const val REVOKE = "revoke"
        private const val CHECK_IS_AUTHENTICATED = "check_is_authenticated"

        /**
         * Maps a method name to its action; only authenticate carries the JSON payload, so data is
         * not read for revoke or check, while the receiver is attached in every case.
         */
        @JvmStatic
        fun startAuthAction(context: Context, resultReceiver: ResultReceiver, method: String, data: JSONObject?) {
            val intent = Intent(context, AuthService::class.java).apply {
                when (method) {
                    REVOKE -> action = ACTION_REVOKE
                    CHECK_IS_AUTHENTICATED -> action = ACTION_CHECK_IS_AUTHENTICATED
                    AUTHENTICATE -> {
                        action = ACTION_AUTHENTICATE
                        // Stored as text, and handleActionAuthenticate parses it back into a
                        // JSONObject.
                        putExtra(PARAM_JSON_OBJECT, data.toString())
                    }
                }
                putExtra(PARAM_RESULT_RECEIVER, resultReceiver)
            }
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("BRAROVIO", AUTH_SERVICE)
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread; a null intent is
     * skipped.
     */
    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            mAuthentication = SessionManager(this)
            when (it.action) {
                ACTION_REVOKE -> {
                    handleActionRevoke(it)
                }
                ACTION_CHECK_IS_AUTHENTICATED -> {
                    handleActionCheckIsAuthenticated(it)
                }
                ACTION_AUTHENTICATE -> {
                    handleActionAuthenticate(intent)
                }
            }
        }
    }

    /**
     * Handle action Authenticate in the provided background thread with the provided
     * parameters.
     */
    private fun handleActionAuthenticate(intent: Intent) {
        // Kept here, not in the field: the reply below comes after later intents have set it.
        val resultReceiver = intent.getParcelableExtra<ResultReceiver>(PARAM_RESULT_RECEIVER)!!
        // The payload must be a JSON object with a token key, e.g. {"token":"abc"}; no other keys
        // are read.
        val authenticationJSON = intent.getStringExtra(PARAM_JSON_OBJECT)!!
        val authenticationJSONObject = JSONObject(authenticationJSON)
        // The token test runs before the logged-in test, so a request without a token gets
        // MISSING_PARAM even when a session already exists.
        if (!authenticationJSONObject.has("token")) {
            // YOU NEED TOKEN TO AUTHENTICATE
            val bundle = FileUtils.buildResultBundle(
                CODE.MISSING_PARAM,
                "missing_parameter",
                applicationContext.getString(R.string.invalid_token)
            )
            resultReceiver.send(CODE.MISSING_PARAM, bundle)
            return
        }
        // SOMEONE ALREADY AUTHENTICATED, HE NEEDS TO REVOKE TOKEN TO THEN ATHENTICATE WITH ANOTHER.
        if (mAuthentication.isLoggedIn()) {
            val bundle = FileUtils.buildResultBundle(
                CODE.ALREADY_AUTHENTICATED,
                "already_authenticated",
                applicationContext.getString(R.string.already_authenticated)
            )

            resultReceiver.send(CODE.ALREADY_AUTHENTICATED, bundle)
            return
        }
        // Network work leaves the worker thread here; the handler returns at once and the receiver
        // is answered later from the main dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            val token = authenticationJSONObject.getString("token")
            // The result is read by index: slot 0 holds the user on success, slot 1 tells whether
            // the connection worked.
            val result = mAuthentication.authenticate(token)
            withContext(Dispatchers.Main) {
                // Outcome by slots: [user, anything] gives SUCCESS with the user's text form;
                // [null, false] gives CONNECTION_ERROR; [null, true] or [null, null] gives
                // AUTHENTICATION_ERROR, since only an explicit false counts as offline.
                if (result[0] != null) {
                    val bundle = getSuccessBundle()
                    bundle.putString(
                        "message",
                        applicationContext.getString(R.string.authenticated_with_success)
                    )
                    bundle.putString("user", result[0].toString())
                    resultReceiver.send(CODE.SUCCESS, bundle)
                } else {
                    val isConnected = result[1] != false
                    if (!isConnected) {
                        val bundle = FileUtils.buildResultBundle(
                            CODE.CONNECTION_ERROR,
                            "connection_error",
                            applicationContext.getString(R.string.connection_error)
                        )
                        resultReceiver.send(CODE.CONNECTION_ERROR, bundle)
                    } else {
                        val bundle = FileUtils.buildResultBundle(
                            CODE.AUTHENTICATION_ERROR,
                            "authentication_error",
                            applicationContext.getString(R.string.invalid_token)
                        )
                        resultReceiver.send(CODE.AUTHENTICATION_ERROR, bundle)
                    }
                }
            }

        }

    }

    /**
     * Handle action CheckISAuthenticated in the provided background thread with the provided
     * parameters.
     */
    private fun handleActionCheckIsAuthenticated(intent: Intent) {
        // Overwrites the shared field; the reply is sent before this handler returns, so the next
        // intent cannot change the field before send.
        resultReceiver = intent.getParcelableExtra<ResultReceiver>(PARAM_RESULT_RECEIVER)!!
        val isAuthenticated = mAuthentication.isLoggedIn()
        val bundle = getSuccessBundle()
        bundle.putBoolean("is_authenticated", isAuthenticated)
        resultReceiver.send(CODE.SUCCESS, bundle)
    }

    /**
     * Handle action Revoke in the provided background thread with the provided
     * parameters.
     */
    private fun handleActionRevoke(intent: Intent) {
        resultReceiver = intent.getParcelableExtra<ResultReceiver>(PARAM_RESULT_RECEIVER)!!
        // Revoke requires a network as judged by isOnline; when offline, local data is kept and
        // CONNECTION_ERROR is returned.
        val isApiConnected = isOnline()
        if (isApiConnected)  {
            mAuthentication.clearAllData()
            val bundle = getSuccessBundle()
            // Read after clearAllData, so the caller receives the login state that results from
            // the revoke.
            bundle.putBoolean("is_authenticated", mAuthentication.isLoggedIn())
            resultReceiver.send(CODE.SUCCESS, bundle)
        } else {
            val bundle = FileUtils.buildResultBundle(
                CODE.CONNECTION_ERROR,
                "connection_error",
                applicationContext.getString(R.string.need_connection)
            )
            resultReceiver.send(CODE.CONNECTION_ERROR, bundle)
        }
    }

    /**
     * A network that is still connecting already counts as online; no active network means
     * offline.
     */
    private fun isOnline(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

}
