/*
 * A WorkManager coroutine worker uploads stored audit records to a server in batches and deletes
 * the batches the server accepts. doWork reads the forceSend flag from the input data and calls
 * postAudits, turning any thrown error into a failed result. postAudits opens the Realm through
 * the shared RealmManager before it counts and loads audits from AuditManager, and it compacts the
 * Realm after the batch loop. Each request posts up to batchSize audits as JSON, with a bearer
 * token taken from SessionManager.
 */
package br.com.brarovio.lib

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.github.kittinunf.fuel.httpPost

import app.audit.AuditManager
import app.audit.RealmManager
import auth.SessionManager
import model.Settings

import org.json.JSONArray
import org.json.JSONObject

class AuditServiceWorkManager(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    private var authToken: String? = null

    private val auditStore = AuditManager.getInstance(appContext)

    private val realmManager = RealmManager.getInstance()

    private fun postAudits(forceSend: Boolean) {
        val sessionManager = SessionManager(applicationContext)
        val settings = Settings(applicationContext)
        val url = settings.auditUrl + "/api/audit/add/raw"
        authToken = sessionManager.getToken()
        realmManager.openRealm(applicationContext)
        val batchSize = settings.auditBatchSize
        Log.d("GRYFOLIB", "Carregando audits do realm")
        val auditsNumber = auditStore.count();

        // Without forceSend, nothing is sent until at least one full batch is stored; for example,
        // 40 audits with a batch size of 50 returns here.
        if (auditsNumber < batchSize && !forceSend) {
            Log.d("GRYFOLIB", "Minimo de $batchSize audits não alcançado. Numero de audits: $auditsNumber")
            return;
        }

        // Number of batches needed, rounded up and capped by the configured maximum
        var requests = auditsNumber / batchSize
        // Worked example: 120 audits with a batch size of 50 gives 2, the remainder of 20 raises
        // it to 3, and a configured maximum of 2 brings it back to 2.
        if (auditsNumber % batchSize != 0) {
            requests++
        }
        if (requests > settings.auditMaxRequests) {
            requests = settings.auditMaxRequests
        }
        Log.d("GRYFOLIB", "Número de Audits a serem enviadas no total: $auditsNumber")
        Log.d("GRYFOLIB", "Número de Requests a serem feitas: $requests")
        for (i in 0 until requests) {
            val auditList = JSONArray()
            // Each pass loads again from the store rather than slicing the count read above, so
            // the deletions of earlier accepted batches shape what is loaded next.
            val audits = auditStore.loadAudits(batchSize)
            for (auditQueue in audits) {
                auditList.put(auditQueue.toJson())
            }
            val jsonObject = JSONObject()
            jsonObject.put("audit_list", auditList)
            jsonObject.put("private_route_secret", settings.getPrivateRouteKey().toString())
            // responseString runs the request synchronously and blocks this thread until the reply
            // or the error arrives.
            val (_, response, result) = url.httpPost()
                    .body(jsonObject.toString())
                    .header("Content-Type" to "application/json")
                    .header("Authorization" to "Bearer $authToken")
                    .responseString()
            val (data, error) = result
            // Audits reach deleteAudits only on status 200 with success exactly true; any other
            // result leaves them stored.
            if (response.statusCode == 200) {
                val success = JSONObject(data!!).get("success")
                if (success == true) {
                    auditStore.deleteAudits(audits)
                    Log.d("GRYFOLIB", "Audit files enviados ao servidor e deletados do dispositivo com sucesso")
                } else {
                    Log.d("GRYFOLIB", "Falha na request. Sucess:$success")
                }
            } else {
                Log.d("GRYFOLIB", error.toString())
            }
            // A one-second pause separates consecutive requests.
            Thread.sleep(1000)
        }
        Log.d("GRYFOLIB", "Compactando realm")
        val start = System.currentTimeMillis()
        // Compaction runs after the loop whether or not any batch was accepted.
        realmManager.compactRealm()
        Log.d("GRYFOLIB", "Fim do post das Audits")
        Log.d("GRYFOLIB", (System.currentTimeMillis() - start).toString())
        Log.d("GRYFOLIB", "Audits restantes no banco " + auditStore.count())
    }

    override suspend fun doWork(): Result {
        val forceSend = inputData.getBoolean("forceSend", false)

        return try {
            Log.d("GRYFOLIB", "Inicializando postAudit...")
            postAudits(forceSend)
            Result.success()
        } catch (error: Throwable) {
            Log.d("GRYFOLIB", "postAudit não foi iniciado")
            Log.d("GRYFOLIB", "Erro do work: $error")
            Result.failure()
        }
    }
}
