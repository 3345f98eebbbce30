/*
 * Releases the face embedder in a queued background worker and confirms it through a
 * ResultReceiver. Callers use startAction or launch, which turn the method name into the intent
 * action and attach the receiver. onHandleIntent then hands the release action to
 * handleActionReleaseBrarovioLib.
 */
package br.com.brarovio.lib.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import app.face.EmbedderStrategy
import auth2.AuthChecker
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import org.json.JSONObject

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class LibService : IntentService(LIB_SERVICE), AuthChecker {

    private lateinit var resultReceiver: ResultReceiver
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            when (intent.action) {
                ACTION_RELEASE -> {
                    handleActionReleaseBrarovioLib(intent)
                }
            }
        }
    }

    private fun handleActionReleaseBrarovioLib(intent: Intent) {
        // The receiver is read under "result_receiver", the same key launch writes; !! throws if
        // it is absent.
        resultReceiver = intent.getParcelableExtra("result_receiver")!!
        EmbedderStrategy.getInstance(applicationContext).embedder.release()
        // The message is added on top of whatever bundle getSuccessBundle returns.
        val bundle: Bundle = getSuccessBundle().also {
            it.putString("message", getString(R.string.brarovio_released_with_success))
        }

        resultReceiver.send(CODE.SUCCESS, bundle)
    }
    companion object LibActionStarter {

        /**
         * Starts this service to perform action libAction with the given parameters. If
         * the service is already performing a task this action will be queued.
         *
         * @see IntentService
         */


        private const val ACTION_RELEASE = "ACTION_RELEASE"
        private const val LIB_SERVICE = "LibService"

        @JvmStatic
        fun startAction(
            context: Context,
            resultReceiver: ResultReceiver, method: String, data: JSONObject?
        ) {
            launch(context, resultReceiver, method, data)
        }

        fun launch(
            context: Context,
            resultReceiver: ResultReceiver, method: String, data: JSONObject?
        ) {
            val intent = Intent(context, LibService::class.java).apply {
                // Only the method string ACTION_RELEASE sets an action. For any other value the
                // intent has no action, so onHandleIntent matches nothing and no result is sent.
                when (method) {
                    ACTION_RELEASE -> action = ACTION_RELEASE
                }
                putExtra("result_receiver", resultReceiver)
            }
            context.startService(intent)
        }
    }
}
