/*
 * Gate checks for an Android library: each interface method forwards to the shared defaults
 * object, which tests login state, network connectivity or face-model installation and returns the
 * outcome as a Boolean. The defaults receive the implementing instance as self, so an override of
 * getAuthErrorBundle changes the bundle that both auth checks send. Result bundles come from
 * FileUtils.buildResultBundle with a CODE constant, a key string and, for errors, a localized
 * message. Callbacks and receivers fire only on failure paths, and success is signalled only by
 * the returned true.
 */
package auth2

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.ResultReceiver
import auth.SessionManager
import br.com.brarovio.lib.FaceRecognizer
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import app.util.FileUtils

/**
 * Every member delegates to AuthCheckDefaults; implementers may override the error bundle.
 */
interface AuthChecker {
    /**
     * Override point: requireAuth and requireAuthReceiver call this through self, so an
     * implementer's bundle replaces the default auth-required one.
     */
    fun getAuthErrorBundle(context: Context): Bundle = AuthCheckDefaults.getAuthRequiredBundle(this, context)
    /**
     * Returns the session's login state and, only when logged out, invokes result with
     * AUTHENTICATION_ERROR and the getAuthErrorBundle bundle.
     */
    fun isAuthenticated(context: Context, result: (Int, Bundle) -> Unit): Boolean {
        return AuthCheckDefaults.requireAuth(this, context, result)
    }

    /**
     * On false the callback receives CONNECTION_ERROR with the need_connection message.
     */
    fun isConnected(context: Context, callback: (Int, Bundle) -> Unit): Boolean {
        return AuthCheckDefaults.requireNetwork(this, context, callback)
    }

    fun isAuthenticated(context: Context): Boolean {
        return AuthCheckDefaults.isAuthenticated(this, context)
    }

    /**
     * Same check as the callback overload, but a failure is delivered through resultReceiver.send.
     */
    fun isAuthenticated(context: Context, resultReceiver: ResultReceiver): Boolean {
        return AuthCheckDefaults.requireAuthReceiver(this, context, resultReceiver)
    }

    /**
     * True only when the model files report installed (status 3) and recognizer is non-null.
     */
    fun isWeightOkay(
        context: Context,
        recognizer: FaceRecognizer?,
        result: (Int, Bundle) -> Unit
    ): Boolean {
        return AuthCheckDefaults.checkRecognizerStatus(this, context, recognizer, result)
    }

    /**
     * Always yields the default bundle; an override of getAuthErrorBundle does not affect this
     * method.
     */
    fun getAuthRequiredBundle(context: Context): Bundle {
        return AuthCheckDefaults.getAuthRequiredBundle(this, context)
    }

    fun getSuccessBundle(): Bundle {
        return AuthCheckDefaults.getSuccessBundle(this)
    }

    fun getLivenessDownloadAgainBundle(): Bundle {
        return AuthCheckDefaults.getLivenessDownloadAgainBundle(this)
    }

    object AuthCheckDefaults {
        fun requireAuth(self: AuthChecker, context: Context, result: (Int, Bundle) -> Unit): Boolean {
            // The error bundle is built on every call, even when the user is logged in, so an
            // overriding getAuthErrorBundle runs each time.
            val error = self.getAuthErrorBundle(context)
            val authenticated = isAuthenticatedInternal(self, context)
            if (!authenticated) {
                result(CODE.AUTHENTICATION_ERROR, error)
            }
            return authenticated
        }

        fun requireNetwork(self: AuthChecker, context: Context, callback: (Int, Bundle) -> Unit): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = cm.activeNetworkInfo
            // A null active network counts as disconnected, while a connecting network counts as
            // connected, so the check can pass before the link is usable.
            val connected = ni != null && ni.isConnectedOrConnecting
            if (!connected) {
                val resultBundle = FileUtils.buildResultBundle(
                    CODE.CONNECTION_ERROR,
                    "connection_error",
                    context.getString(R.string.need_connection)
                )
                callback(CODE.CONNECTION_ERROR, resultBundle)
            }
            return connected
        }

        fun isAuthenticated(self: AuthChecker, context: Context): Boolean {
            return isAuthenticatedInternal(self, context)
        }

        fun requireAuthReceiver(self: AuthChecker, context: Context, resultReceiver: ResultReceiver): Boolean {
            val error = self.getAuthErrorBundle(context)
            val authenticated = isAuthenticatedInternal(self, context)
            if (!authenticated) {
                resultReceiver.send(CODE.AUTHENTICATION_ERROR, error)
            }
            return authenticated
        }

        fun checkRecognizerStatus(
            self: AuthChecker,
            context: Context,
            recognizer: FaceRecognizer?,
            result: (Int, Bundle) -> Unit
        ): Boolean {
            val status = FileUtils.validateInstallFiles(context)
            // 1: model files missing, 2: model files inconsistent, 3: model files installed
            when (status) {
                1 -> {
                    val resultBundle = FileUtils.buildResultBundle(
                        CODE.IA_ERROR,
                        "ia_error",
                        context.getString(R.string.without_ia)
                    )
                    result(CODE.IA_ERROR, resultBundle)
                }

                2 -> {
                    val resultBundle = FileUtils.buildResultBundle(
                        CODE.IA_ERROR,
                        "ia_error",
                        context.getString(R.string.inconsistent_ia)
                    )
                    result(CODE.IA_ERROR, resultBundle)
                }

                // Example: status 3 with a null recognizer sends BRAROVIO_DID_NOT_START and
                // returns false.
                3 -> {
                    if (recognizer != null) {
                        return true
                    }
                    val resultBundle = FileUtils.buildResultBundle(
                        CODE.BRAROVIO_DID_NOT_START,
                        "brarovio_did_not_start",
                        context.getString(R.string.brarovio_did_not_start)
                    )
                    result(CODE.BRAROVIO_DID_NOT_START, resultBundle)
                }
            }
            // Any status other than 1, 2 or 3 returns false without invoking result.
            return false
        }

        fun getAuthRequiredBundle(self: AuthChecker, context: Context): Bundle {
            return FileUtils.buildResultBundle(
                CODE.AUTHENTICATION_ERROR,
                "authentication_error",
                context.getString(R.string.authenticated_required)
            )
        }

        /**
         * The success bundle carries no message text.
         */
        fun getSuccessBundle(self: AuthChecker): Bundle {
            return FileUtils.buildResultBundle(CODE.SUCCESS, "success")
        }

        private fun isAuthenticatedInternal(self: AuthChecker, context: Context): Boolean {
            // A fresh SessionManager is built per call, so the login state is read anew each time.
            return SessionManager(context).isLoggedIn()
        }

        fun getLivenessDownloadAgainBundle(self: AuthChecker): Bundle {
            return FileUtils.buildResultBundle(
                CODE.LIVENESS_DOWNLOAD_AGAIN,
                "liveness_download_again"
            )
        }
    }
}
