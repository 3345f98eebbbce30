/*
 * Bound service that gives a client holding its LocalBinder access to audit operations.
 * forceSendAudits enqueues a one-time WorkManager request for AuditServiceWorkManager with
 * forceSend set. It then polls that request's state until it settles and reports the outcome to a
 * ServiceResultReceiver. getAuditCount reads the stored audit count from AuditManager and passes a
 * result bundle to a callback. Each AuthChecker override delegates to
 * AuthChecker.AuthCheckDefaults, passing this service. onBind keeps the binding intent in mIntent.
 */
package br.com.brarovio.lib.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.audit.AuditManager
import app.util.FileUtils
import auth2.AuthChecker
import br.com.brarovio.lib.AuditServiceWorkManager
import br.com.brarovio.lib.FaceRecognizer
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE

class AuditService : Service(), AuthChecker {

    /**
     * Assigned by getAuditCount on each call. Reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAuditRepository: AuditManager

    private var mIntent: Intent? = null

    /**
     * Returned by onBind. A bound client reaches this service instance through service.
     */
    inner class LocalBinder : Binder() {
        val service: AuditService
            get() = this@AuditService
    }

    private val mBinder = LocalBinder()

    companion object {
        const val TAG = "BRAROVIO-AUDIT-SERVICE"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return Service.START_STICKY;
    }

    override fun onBind(intent: Intent): IBinder? {
        mIntent = intent
        return mBinder
    }

    override fun getLivenessDownloadAgainBundle(): Bundle{
        return AuthChecker.AuthCheckDefaults.getLivenessDownloadAgainBundle(this)
    }

    override fun getAuthErrorBundle(context: Context): Bundle {
        return AuthChecker.AuthCheckDefaults.getAuthRequiredBundle(this, context)
    }

    override fun isConnected(context: Context, onFailed: (Int, Bundle) -> Unit) =
        AuthChecker.AuthCheckDefaults.requireNetwork(this,context,onFailed)

    override fun isAuthenticated(context: Context) =
        AuthChecker.AuthCheckDefaults.isAuthenticated(this, context)

    override fun isAuthenticated(
        context: Context,
        onFailed: (Int, Bundle) -> Unit
    ) = AuthChecker.AuthCheckDefaults.requireAuth(this, context, onFailed)


    override fun isAuthenticated(context: Context, resultReceiver: ResultReceiver) =
        AuthChecker.AuthCheckDefaults.requireAuthReceiver(this,context,resultReceiver)

    override fun isWeightOkay(
        context: Context,
        brarovio: FaceRecognizer?,
        onFailed: (Int, Bundle) -> Unit
    ) = AuthChecker.AuthCheckDefaults.checkRecognizerStatus(this,context,brarovio,onFailed)


    /**
     * Blocks the calling thread until the work settles, through Future.get and 1.2 s sleeps.
     * Calling it on the main thread would freeze the UI for the whole upload.
     */
    fun forceSendAudits(receiver: ServiceResultReceiver){
        val inputDataBuilder = Data.Builder()
        // Picked up by AuditServiceWorkManager as its input.
        inputDataBuilder.putBoolean("forceSend", true )

        val sendAuditsRequest = OneTimeWorkRequest.Builder(AuditServiceWorkManager::class.java)
            .addTag("sendAudits")
            .setInputData(inputDataBuilder.build())
            .build();
        WorkManager.getInstance(this).enqueue(sendAuditsRequest)
        var finished = false
        while (!finished) {
            // Waits for WorkManager's future on each pass, then re-reads the state after every
            // sleep.
            val workState = WorkManager.getInstance(this).getWorkInfoById(sendAuditsRequest.id).get()!!.state
            when (workState) {
                WorkInfo.State.SUCCEEDED -> {
                    Log.d("BRAROVIO-E","FORCE AUDIT SERVICE FEITO!")
                    receiver.send(CODE.SUCCESS,    FileUtils.buildResultBundle(
                        CODE.SUCCESS, "success",
                        getString(R.string.force_send_audit_completed)
                    ))
                    finished = true
                }
                // BLOCKED ends the wait like FAILED and CANCELLED, so the receiver gets
                // UPLOAD_ERROR for it too.
                WorkInfo.State.FAILED, WorkInfo.State.CANCELLED, WorkInfo.State.BLOCKED -> {
                    Log.d("BRAROVIO-E","FORCE AUDIT SERVICE FALHOU!")
                    receiver.send(CODE.UPLOAD_ERROR,    FileUtils.buildResultBundle(
                        CODE.UPLOAD_ERROR, "upload_error",
                        getString(R.string.upload_failed)
                    ))
                    finished = true
                }
                else -> {
                    Log.d("BRAROVIO-E","FORCE AUDIT SERVICE em progresso..")
                    Thread.sleep(1200L)
                }
            }
        }
    }

    /**
     * Runs on the caller's thread. The callback gets SUCCESS with the count under "audit_count",
     * or CONNECTION_ERROR and no count if counting throws.
     */
    fun getAuditCount(callback: (Int, Bundle) -> Unit){
        mAuditRepository = AuditManager.getInstance(applicationContext)
        try {
            val resultCount = mAuditRepository.count()
            val resultBundle = FileUtils.buildResultBundle(
                CODE.SUCCESS, "success",
                "Numero de audits restantes: $resultCount"
            )
            resultBundle.putInt("audit_count", resultCount)
            // The code passed is the one read back from the bundle, so the callback's first
            // argument and the bundle agree.
            callback(
                resultBundle.getInt("code"),
                resultBundle
            )
        }
        catch (e : Exception){
            Log.d(TAG,e.toString())
            val resultBundle = FileUtils.buildResultBundle(
                CODE.CONNECTION_ERROR, "connection_error",
                "Não foi possivel contabilizar o número de audits restantes"
            )
            callback(
                resultBundle.getInt("code"),
                resultBundle
            )
        }
    }


    override fun getSuccessBundle() = AuthChecker.AuthCheckDefaults.getSuccessBundle(this)

}
