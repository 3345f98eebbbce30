/*
 * Clears the local database in a queued background worker and reports the outcome through a
 * ResultReceiver. Callers go through startActionDropDatabase, which packs the drop action and the
 * receiver into an intent. onHandleIntent reads the receiver back, checks isAuthenticated and
 * routes the drop action to handleActionDropDatabase. After a successful clear, that handler also
 * resets the sync settings, empties the face index and prunes the files directory, then sends a
 * bundle whose "dropped" flag tells the caller which path ran.
 */
package br.com.brarovio.lib.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import app.audit.RealmManager
import app.face.FaceIndex
import app.util.FileUtils
import auth2.AuthChecker
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import model.Settings
import java.io.File

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class DAOService : IntentService(DAO_SERVICE), AuthChecker {
    private lateinit var resultReceiver: ResultReceiver

    override fun onHandleIntent(intent: Intent?) {

        if (intent != null) {
            // The receiver extra is required: !! throws if an intent arrives without one, so every
            // intent must come through startActionDropDatabase, which always attaches it.
            resultReceiver = intent.getParcelableExtra(PARAM_RESULT_RECEIVER)!!

            // No action runs unless isAuthenticated returns true; in that case this method itself
            // sends nothing to the receiver.
            if(isAuthenticated(applicationContext, resultReceiver)) {
                when (intent.action) {
                    ACTION_DROPDATABASE -> {
                        handleActionDropDatabase(resultReceiver)
                    }
                }
            }
        }
    }

    private fun handleActionDropDatabase(resultReceiver: ResultReceiver) {
        val realmManager = RealmManager.getInstance()
        val settings = Settings(applicationContext)
        val dropped = realmManager.clearAll()

        val msg: String
        val bundle: Bundle
        if (dropped == true) {
            msg = getString(R.string.database_dropped_with_success)
            // The settings, the face index and the extra files are reset only when clearAll
            // reports success; on failure they are left untouched.
            settings.lastSyncTime = 0
            settings.removedPersons = emptySet()
            FaceIndex.getInstance(applicationContext).clearKdtree()
            val rootPath = filesDir.absolutePath
            // Keep database and model files, delete everything else
            File(rootPath).walkTopDown().forEach {
                // A file is kept if its name contains realm, tree, svm or tflite, so model.tflite
                // survives and photo.jpg is removed; File.delete on a directory only succeeds once
                // that directory is empty.
                if (!it.name.contains("realm")
                    && !it.name.contains("tree")
                    && !it.name.contains("svm")
                    && !it.name.contains("tflite")
                )
                    it.delete()
            }
            bundle = FileUtils.buildResultBundle(CODE.SUCCESS, "success", msg)
            bundle.putBoolean("dropped", true)
        } else {
            msg = getString(R.string.database_could_not_be_dropped)
            // Both outcomes are sent with CODE.SUCCESS, so callers tell them apart by the
            // "dropped" boolean and the message text.
            bundle = FileUtils.buildResultBundle(CODE.SUCCESS, "success", msg)
            bundle.putBoolean("dropped", false)
        }

        resultReceiver.send(CODE.SUCCESS, bundle)
    }


    companion object {
        private const val DAO_SERVICE: String = "DAOService"
        /**
         * Starts this service to perform action dropDatabase with the given parameters. If
         * the service is already performing a task this action will be queued.
         *
         * @see IntentService
         */

        private const val ACTION_DROPDATABASE: String =
            "br.com.brarovio.lib.service.action.DROPDATABASE"

        private const val PARAM_RESULT_RECEIVER: String =
            "br.com.brarovio.lib.service.action.RESULTRECEIVER"

        @JvmStatic
        fun startActionDropDatabase(context: Context, resultReceiver: ResultReceiver) {
            val intent = Intent(context, DAOService::class.java).apply {
                action = ACTION_DROPDATABASE
                putExtra(PARAM_RESULT_RECEIVER, resultReceiver)
            }
            context.startService(intent)
        }
    }

}
