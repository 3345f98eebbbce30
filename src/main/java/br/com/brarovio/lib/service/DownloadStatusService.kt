/*
 * Runs as a bound service that starts a weights download through WorkManager and streams its state
 * to a ServiceResultReceiver. Clients bind, get the instance from LocalBinder and call status.
 * status enqueues a one-time DownloadWeightsWorkManager request, then polls its WorkInfo until the
 * work fails or succeeds, sending a bundle on each pass. A background HandlerThread is started in
 * onCreate and quit in onDestroy.
 */
package br.com.brarovio.lib.service

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import android.util.Log
import androidx.lifecycle.LifecycleService
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.face.EmbedderStrategy
import app.util.FileUtils
import auth2.AuthChecker
import br.com.brarovio.lib.DownloadWeightsWorkManager
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE

class DownloadStatusService : LifecycleService(), AuthChecker {

    private val binder = LocalBinder()
    private lateinit var embedderStrategy: EmbedderStrategy
    private lateinit var handlerThread: HandlerThread

    override fun onBind(intent: Intent): IBinder {
        // Calling super.onBind lets LifecycleService advance its lifecycle when a client binds.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        handlerThread = HandlerThread("DownloadStatusService", Process.THREAD_PRIORITY_BACKGROUND).apply { start() }
    }

    override fun onDestroy() {
        handlerThread.quit()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY
    }

    /**
     * Blocks the calling thread until the work reaches a terminal state, because the loop waits on
     * future.get() and sleeps between polls; each call enqueues a separate request.
     */
    fun status(receiver: ServiceResultReceiver) {
        embedderStrategy = EmbedderStrategy.getInstance(applicationContext)
        if (isAuthenticated(applicationContext, receiver)) {
            // The input data holds a single entry whose key and value are both the embedder
            // version.
            val downloadWeightsWorkerRequest = OneTimeWorkRequestBuilder<DownloadWeightsWorkManager>()
                .setInputData(
                    workDataOf(
                        embedderStrategy.embedder.version to embedderStrategy.embedder.version
                    )
                )
                .addTag("weights")
                .build()
            WorkManager.getInstance(this@DownloadStatusService).enqueue(downloadWeightsWorkerRequest)
            // Poll the work state and report progress until it finishes
            do {

                val workInfo = WorkManager.getInstance(this@DownloadStatusService).getWorkInfoById(downloadWeightsWorkerRequest.id).get()!!
                // BLOCKED is grouped with FAILED and CANCELLED, so any of the three ends the loop
                // with DOWNLOAD_ERROR and progress 0.
                if (workInfo.state == WorkInfo.State.FAILED ||
                    workInfo.state == WorkInfo.State.CANCELLED ||
                    workInfo.state == WorkInfo.State.BLOCKED
                ) {
                    Log.d("BRAROVIO-E", "DOWNLOAD SERVICE FALHOU!")
                    val bundle = FileUtils.buildResultBundle(CODE.DOWNLOAD_ERROR, "download_error", getString(R.string.download_failed))
                    bundle.putInt("progress", 0)
                    receiver.send(CODE.DOWNLOAD_ERROR, bundle)
                    break
                }
                if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                    Log.d("BRAROVIO-E", "DOWNLOAD SERVICE FEITO!")
                    val bundle = FileUtils.buildResultBundle(CODE.SUCCESS, "success", getString(R.string.download_completed))
                    bundle.putInt("progress", 100)
                    receiver.send(CODE.SUCCESS, bundle)
                    break
                }
                Log.d("BRAROVIO-E", "DOWNLOAD SERVICE em progresso..")
                // Any other state is reported as in progress, using the worker's WORK_PROGRESS_MSG
                // and WORK_PROGRESS_VALUE when they are set. Without a message the default string
                // is used, and the value falls back to 0. A worker reporting 40 therefore yields a
                // DOWNLOAD_IN_PROGRESS bundle with progress 40.
                val progressMessage = workInfo.progress.getString("WORK_PROGRESS_MSG")

                val bundle: Bundle = progressMessage?.let {
                    FileUtils.buildResultBundle(
                        CODE.DOWNLOAD_IN_PROGRESS, "download_in_progress",
                        it)
                } ?: FileUtils.buildResultBundle(
                    CODE.DOWNLOAD_IN_PROGRESS, "download_in_progress",
                    getString(R.string.download_in_progress))
                bundle.putInt("progress", workInfo.progress.getInt("WORK_PROGRESS_VALUE", 0))
                receiver.send(CODE.DOWNLOAD_IN_PROGRESS, bundle)
                // Polling every 1200 ms means a six-second download sends about five progress
                // updates.
                Thread.sleep(1200)
            } while (true)
        } else {
            Log.d("STATUS_DOWNLOAD", "Não autenticado")
        }
    }

    inner class LocalBinder : Binder() {
        fun getService(): DownloadStatusService = this@DownloadStatusService
    }
}
