/*
 * Runs an embedding sync as a blocking WorkManager job. doWork checks authentication, opens Realm,
 * reads external ids and starts EmbeddingSync, then waits on a latch until the sync callback
 * reports a code that picks success or failure.
 */
package br.com.brarovio.lib

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.audit.EmbeddingSync
import app.audit.RealmManager
import auth2.AuthChecker
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import java.util.concurrent.CountDownLatch

/***
 * Work Manager para executar a sincronização de forma periódica.
 */
class SyncrhonizeWorkManager(
    private val context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams), AuthChecker {
    /**
     * Both helpers are created when WorkManager constructs the worker, before doWork runs.
     */
    private val realmManager =  RealmManager.getInstance()
    private val syncManager = EmbeddingSync(context, null)

    override fun doWork(): Result {
        val countDownLatch = CountDownLatch(1)
        var resultado = Result.success()
        try {
            val isAuthenticated = isAuthenticated(context)
            if (isAuthenticated) {
                Log.d("GRYFOLIB","Inicializando Syncrhonizework..")
                realmManager.openRealm(context)
                // An empty id list becomes null before being logged and passed to startSync.
                val externalIds = syncManager.readExternalIds().takeIf { it.isNotEmpty() }
                Log.d("GRYFOLIB",externalIds.contentToString())
                // The callback may run on another thread; writing resultado before countDown and
                // reading it after await makes the write visible to doWork.
                syncManager.startSync(false, externalIds, true, callback = {
                        result ->
                    val code = result.getInt("code")
                    val message = result.getString("message")
                    if (code == CODE.SUCCESS) {
                        Log.d("GRYFOLIB","Syncrhonizework executado com sucesso: $code - $message")
                        resultado = Result.success()
                    }
                    else {
                        Log.d("GRYFOLIB","Erro do Syncrhonizework: $code - $message")
                        resultado = Result.failure()
                    }
                    countDownLatch.countDown()
                })

                try {
                    // await has no timeout, so doWork stays blocked until the callback counts down
                    // or the thread is interrupted.
                    countDownLatch.await()
                } catch (e: InterruptedException) {
                    // interrompido: a sincronização não terminou
                    resultado = Result.failure()
                }
            } else {
                Log.d("GRYFOLIB","Erro do Syncrhonizework: Não autenticado")
                resultado = Result.failure()
            }
        } catch (throwable: Throwable) {
            // Any throwable from authentication, Realm or sync startup ends as failure, not a
            // retry.
            Log.d("GRYFOLIB", " Syncrhonize periódico não foi iniciado")
            Log.d("GRYFOLIB", "Erro do Syncrhonizework: $throwable")
            resultado = Result.failure()
        }
        return resultado
    }

}
