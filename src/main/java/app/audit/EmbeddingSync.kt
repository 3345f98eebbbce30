/*
 * Downloads embedding records from a server in pages, stores them in the local person repository,
 * and reports progress and a result for each person. startSync calls runSync, which runs
 * fetchServerEmbeddings on an IO coroutine and blocks until it ends. It then runs classification,
 * saving and deletion on a second IO coroutine and blocks again, and cancelRunningSync can cancel
 * either job. Download pages are written to numbered files under sync_cache, so an interrupted
 * download can resume from them through loadCache; the currentPage field links the two. Progress
 * goes to a notification and, when one is given, to a ServiceResultReceiver, and the final Bundle
 * reaches the caller's callback.
 */
package app.audit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import br.com.brarovio.lib.service.ServiceResultReceiver
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import app.face.EmbedderStrategy
import app.util.FileUtils
import auth.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.EmbeddingsResponse
import model.Person
import model.Settings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import kotlin.coroutines.CoroutineContext

/**
 * Per-sync state lives in fields (the two jobs, the receiver and currentPage), so a second
 * startSync on the same instance overwrites the job references that cancelRunningSync reads.
 */
class EmbeddingSync(private val context: Context, private val intent: Intent?) {

    //Sync job
    private var downloadJob: Job? = null
    /**
     * Set by runSync only after the download job has ended. Cancelling it stops saving and
     * deleting, and the run is reported as a failure with lastSyncTime 0.
     */
    private var saveJob: Job? = null

    //Result receiver
    private var resultReceiver: ServiceResultReceiver? = null

    /**
     * Number of the next sync_cache file to write. loadCache sets it to the first file number it
     * did not load, and each cached download page increments it, so new pages continue the
     * numbering; with sync_cache_1 and sync_cache_2 present it becomes 3.
     */
    private var currentPage: Int = 0

    private val notifier: NotificationHelper =
        NotificationHelper(context, intent,
            R.string.sync_notification_title,
            R.string.sync_notification_name,
            R.drawable.ic_cloud_download
        )

    private val appContext = context.applicationContext
    /**
     * Supplies the bearer token for requests; isAuthorized wipes its data on a 403.
     */
    private val authStore = SessionManager(context)
    private val repository = PersonRepository.getInstance(context)
    /**
     * Read only by buildUpdatedAtJson; the other methods build a fresh Settings on each call.
     */
    private val preferences = Settings(context)

    /**
     * Sets the receiver before runSync so that download and save progress reach it. runSync blocks
     * the calling thread until both steps end. Its callback runs inside the save coroutine, or
     * directly when the download yields no data, so the Bundle callback runs on that thread.
     */
    fun startSync(forceFull: Boolean, arrayExternalIds: Array<String>?, deletePersons: Boolean, resultReceiver: ServiceResultReceiver? = null, callback: (Bundle) -> Unit) {
        showMessage(context.getString(R.string.initializing_sync), true)
        this.resultReceiver = resultReceiver
        runSync(
            forceFull,
            arrayExternalIds,
            deletePersons
        ) { embeddingsResponse ->
            val sharedPreferences =  Settings(context)
            // The returned time is stored even on failure. A cancelled save or an empty download
            // stores 0, so the next sync without forceFull sends last_sync_time 0.
            sharedPreferences.lastSyncTime = embeddingsResponse.lastSyncTime
            if (!embeddingsResponse.isSuccess) {
                // Every failure gets the download error code, whether it came from the download, a
                // cancel or the server.
                sendErrorResponse(CODE_ERROR_TO_DOWNLOAD) { bundle ->
                    callback(bundle)
                }
            } else {
                // Only the success path updates the notification with the counts of added, updated
                // and inactive records.
                notifySyncFinished(embeddingsResponse)
                Log.d(TAG, "current_lastSyncTime: ${sharedPreferences.lastSyncTime}")

                sendSuccessResponse(embeddingsResponse) { bundle ->
                    callback(bundle)
                }
            }
        }
    }

    /**
     * Cancellation is cooperative: the jobs stop only at their isActive checks, so a request in
     * flight or the 10-second retry wait finishes first, and runBlocking holds the calling thread
     * until then.
     */
    fun cancelRunningSync() {
        if (downloadJob != null && downloadJob!!.isActive) {
            Log.d("ACME", ">>> Tentando cancelar o processo de download sync..2")
            runBlocking {
                downloadJob!!.cancelAndJoin()
            }
            Log.d("ACME", "Downloading >>> Cancelado")
        }

        // runSync starts this job only after the download job has ended, so the two checks look at
        // jobs from consecutive steps.
        if (saveJob != null && saveJob!!.isActive) {
            Log.d("ACME", ">>> Tentando cancelar o processo de saving sync..2")
            runBlocking {
                saveJob!!.cancelAndJoin()
            }
            Log.d("ACME", "Saving >>> Cancelado")
        }
    }

    /**
     * Called only after a successful save, when classifyEmbeddings has filled all three lists, so
     * the non-null assertions hold.
     */
    private fun notifySyncFinished(embeddingsResponse: EmbeddingsResponse) {
        val message = context.getString(
            R.string.sync_resume, embeddingsResponse.embeddingsSynced!!.size,
            embeddingsResponse.embeddingsUpdated!!.size,
            embeddingsResponse.embeddingsNotActive!!.size
        )

        notifier.show(message, context.getString(R.string.sync_terminated), false)

    }

    private fun showMessage(message: String, cancelable: Boolean) {
        // The cancelable flag is passed as the notification's ongoing argument.
        notifier.show(message, ongoing = cancelable)
    }

    /**
     * Runs the download and then the save, each on its own IO coroutine, and blocks the caller
     * with runBlocking on each join. The callback receives an empty response when the download
     * returns no data; otherwise it receives the save step's result.
     */
    private fun runSync(forceFull: Boolean, arrayExternalIds: Array<String>?, deletePersons: Boolean, callback: (EmbeddingsResponse) -> Unit) {
        showMessage(context.getString(R.string.downloading_from_the_server), cancelable = true)

        val sharedPreferences = Settings(context)
        // Copy of the stored forced external ids, taken before the download; the save step trims
        // it and writes it back.
        val forcedPersons: MutableSet<String?>? = sharedPreferences.removedPersons?.toMutableSet()
        var lastSyncTime: Long? = null

        // Filled by the download coroutine and read only after job.join(), which orders the writes
        // before the reads.
        var allEmbeddingsData: JSONArray? = null
        var removedEmbeddingsData: JSONArray? = null

        val job = CoroutineScope(Dispatchers.IO).launch {
            val (responseData, responseRemovedEmbeddings, responseLastSyncTime) = fetchServerEmbeddings(forceFull, arrayExternalIds, coroutineContext)
            allEmbeddingsData = responseData
            removedEmbeddingsData = responseRemovedEmbeddings
            lastSyncTime = responseLastSyncTime
        }

        downloadJob = job

        // Blocks until the download finishes or is cancelled; a cancelled download returns null
        // data.
        runBlocking { job.join() }

        // Null data comes from a cancel, a 403, a false success flag, a parse error or five failed
        // attempts on one page. The empty response sent for it carries lastSyncTime 0.
        if (allEmbeddingsData == null) {
            val emptyEmbeddingsResponse = EmbeddingsResponse()
            emptyEmbeddingsResponse.lastSyncTime = 0
            callback(emptyEmbeddingsResponse)
            return
        }

        // The save coroutine classifies, saves, deletes and cleans the cache in that order, then
        // invokes the callback itself.
        saveJob = CoroutineScope(Dispatchers.IO).launch {
            val embeddingsResponse = classifyEmbeddings(
                allEmbeddingsData!!,
                lastSyncTime,
                coroutineContext
            )

            val syncedEmbeddings: MutableList<JSONObject> = embeddingsResponse.embeddingsSynced!!
            val updatedEmbeddings: MutableList<JSONObject> = embeddingsResponse.embeddingsUpdated!!

            // New and updated records go through createOrUpdatePerson in one pass, so save
            // progress counts their sum.
            val updatedEmbeddingsTotal = syncedEmbeddings + updatedEmbeddings
            saveEmbeddings(updatedEmbeddingsTotal, coroutineContext)

            val removedEmbeddings: MutableList<String> = embeddingsResponse.embeddingsNotActive!!

            // Takes the _id of each entry in the server's removed_embeddings list; the list is
            // empty if the job is already cancelled.
            val idsToRemove: ArrayList<String> = collectRemovedIds(removedEmbeddingsData, coroutineContext)

            if (arrayExternalIds != null) {
                // With deletePersons and an id list, permanent local persons whose ids are not in
                // the list are deleted as well. lastSyncTime then becomes 0, and that value is
                // what startSync stores.
                if (deletePersons) {
                    val personsById = repository.getPermanentPersonsNotIn(arrayExternalIds)
                    val idsToRemoveWhenActiveFalse = personsById.map { p: Person -> p.id }
                    @Suppress("UNCHECKED_CAST")
                    idsToRemove.addAll(idsToRemoveWhenActiveFalse as List<String>)
                    lastSyncTime = 0
                }
            }

            val tmpIdsToRemove = removedEmbeddings + idsToRemove
            // Removes duplicates between the inactive ids and the removed ids; toSet keeps the
            // order in which each id was first seen.
            val extIdsInactive = tmpIdsToRemove.toSet().toList()
            removeExternalIds(extIdsInactive, coroutineContext)

            // The finishing message appears only when at least one record was saved.
            if (updatedEmbeddingsTotal.isNotEmpty()) {
                showMessage(context.getString(R.string.finishing_register), cancelable = true)
            }

            // Forced ids that were requested in this sync are dropped from the stored set, and a
            // sync without an id list clears the whole set; for example, stored {a, b, c} with
            // request [a] leaves {b, c}. This step runs even after cancellation.
            if (forcedPersons != null && forcedPersons.isNotEmpty()) {
                if (arrayExternalIds != null) {
                    forcedPersons.removeAll(arrayExternalIds)
                } else {
                    forcedPersons.clear()
                }
                sharedPreferences.removedPersons = forcedPersons
            }

            // The download cache is deleted only when the save was not cancelled, so a cancelled
            // or failed run leaves its cached pages for loadCache to resume from.
            if(isActive) {
                try {
                    val cacheDirPath = File(context.filesDir.absolutePath + File.separator + "sync_cache")
                    cacheDirPath.deleteRecursively()
                    cacheDirPath.delete()
                } catch (e: Exception) {
                    Log.d("CACHE", "erro ao remover diretorio de cache")
                }
            }

            // A cancel anywhere in the save step ends as a failure with lastSyncTime 0. Otherwise
            // the run returns the download's time, or 0 after deletePersons.
            if (!isActive) {
                embeddingsResponse.isSuccess = false
                embeddingsResponse.lastSyncTime = 0
                callback(embeddingsResponse)
            } else {
                embeddingsResponse.isSuccess = true
                embeddingsResponse.lastSyncTime = lastSyncTime
                callback(embeddingsResponse)
            }
        }


        // Blocks until the save coroutine, and with it the callback, has finished.
        runBlocking {
            saveJob!!.join()
        }
    }

    /**
     * Sorts server records against local persons whose lastTemporaryRegister is 0, matched on _id.
     * For a known id, an inactive record goes to not-active, an active record that is not outdated
     * goes to updated, and an outdated one is dropped. For an unknown id, an active record goes to
     * synced and an inactive one is ignored. Example: local lastSynced 500 with server updated_at
     * 400 is outdated and skipped; updated_at 600 counts as updated.
     */
    private fun classifyEmbeddings(
        embeddings: JSONArray, lastSyncTime: Long?, coroutineContext: CoroutineContext,
    ): EmbeddingsResponse {
        val embeddingsSynced = ArrayList<JSONObject>()
        val embeddingsUpdated = ArrayList<JSONObject>()
        val embeddingsNotActive = ArrayList<String>()

        val pendingExternalIds = getPendingExternalIds()
        val embeddingsTotal = embeddings.length()

        for (i in 0 until embeddingsTotal) {
            // On cancel it returns the lists built so far, with a null time and isSuccess false.
            if (!coroutineContext.isActive) {
                return EmbeddingsResponse(embeddingsSynced, embeddingsUpdated, embeddingsNotActive, null, false)
            }

            val embeddingObj = embeddings.getJSONObject(i)
            // Each record must carry _id, is_active and updated_at; a missing key throws
            // JSONException, which this method does not catch.
            val id = embeddingObj.getString("_id")
            val isActive = embeddingObj.getBoolean("is_active")
            val updatedAt = embeddingObj.getLong("updated_at")

            if (pendingExternalIds.contains(id)) {
                if (!isActive) {
                    embeddingsNotActive.add(id)
                } else if (!isOutdated(id, updatedAt)) {
                    embeddingsUpdated.add(embeddingObj)
                }
            } else if (isActive) {
                embeddingsSynced.add(embeddingObj)
            }
        }

        return EmbeddingsResponse(embeddingsSynced, embeddingsUpdated, embeddingsNotActive, lastSyncTime, true)
    }

    /**
     * Returns true only when the person exists, both timestamps are non-zero and the server's
     * updated_at is older than the local lastSynced; equal times count as not outdated.
     */
    private fun isOutdated(id: String, currentUpdatedAt: Long): Boolean {
        val currentPerson = repository.getPersonById(id)

        if (currentPerson == null || currentPerson.lastSynced == 0L || currentUpdatedAt == 0L) {
            return false
        }

        return currentUpdatedAt < currentPerson.lastSynced
    }

    /**
     * Writes each record to the repository and reports progress per record. A cancel stops it
     * partway through the list, and the records already written stay saved.
     */
    private fun saveEmbeddings(embeddings: List<JSONObject>, coroutineContext: CoroutineContext) {
        val startsAt = System.currentTimeMillis()
        var synced = 0
        val totalEmbeddings = embeddings.size

        for (embeddingObj in embeddings) {
            if (!coroutineContext.isActive) return

            // Incremented before the progress math, so the last record shows 100%; an empty list
            // never enters the loop, so the total is never zero here.
            synced++
            val syncProgress = (synced.toFloat() / totalEmbeddings) * 100
            val spentSeconds = ((System.currentTimeMillis() - startsAt) / 1000.0).toInt()
            // Assumes a constant rate: the total time is spent divided by the fraction done, minus
            // the time already spent. Record 250 of 1000 is 25%, and after 10 s that gives
            // 10*100/25 - 10 = 30 s remaining.
            val remainingSeconds = (spentSeconds * 100 / syncProgress).toInt() - spentSeconds

            //Event to progress bar updating
            resultReceiver?.let {
                val resultBundle =
                    FileUtils.buildResultBundle(
                        CODE.SYNC_IN_PROGRESS,
                        "sync_in_progress",
                        "SAVING"
                    )
                with(resultBundle) {
                    putFloat("sync_progress", syncProgress)
                    putInt("remaining_time", remainingSeconds)
                    // Reports the count before this record, so it runs one behind the progress
                    // figure.
                    putInt("number_of_already_synced_persons", synced - 1)
                    putInt("total_synced_persons", totalEmbeddings)
                }
                it.send(CODE.SYNC_IN_PROGRESS, resultBundle)
            }

            val formattedProgress = String.format("%.2f", syncProgress)
            showMessage("Salvando os dados: ${formattedProgress}% Tempo restante: ${remainingSeconds}s", true)

            val id = embeddingObj.getString("_id")
            val externalId = embeddingObj.getString("external_id")
            val updatedAt = embeddingObj.getLong("updated_at")
            val companyId = embeddingObj.getString("company_id")
            val companyExternalId = embeddingObj.getString("company_external_id")
            val embeddingsArray = embeddingObj.getJSONArray("embeddings")
            // One DoubleArray per element of the record's embeddings array, in server order.
            val mappedEmbeddings = toEmbeddingVectors(embeddingsArray)

            // Stores each person with the server's updated_at and the vectors just built; the same
            // null and 0 arguments are passed for every record.
            repository.createOrUpdatePerson(id, externalId, mappedEmbeddings, null,0, updatedAt, companyExternalId, companyId)

            // Periodically request a garbage collection to free memory
            if (synced % 1000 == 0) {
                // Runs after every 1000th saved record: 1000, 2000 and so on.
                System.runFinalization()
                Runtime.getRuntime().gc()
                System.gc()
                Log.d("ACME", "sync $synced: GC has been called")
            }
        }
    }

    /**
     * Each element must be an object holding an embedding array; the result keeps the input order.
     */
    private fun toEmbeddingVectors(jsonEmbeddings: JSONArray): List<DoubleArray> {
        return (0 until jsonEmbeddings.length()).map { index ->
            val embeddingObj = jsonEmbeddings.getJSONObject(index)
            FileUtils.toDoubleArray(embeddingObj.getJSONArray("embedding"))
        }
    }

    /**
     * Deletes all ids in one repository call; nothing is deleted once the job is cancelled.
     */
    private fun removeExternalIds(externalIds: List<String>, coroutineContext: CoroutineContext) {
        if (!coroutineContext.isActive) {
            return
        }

        repository.deletePersons(externalIds.toTypedArray())
    }

    /**
     * Collects the id of each stored person whose lastTemporaryRegister is 0, skipping null ids;
     * classifyEmbeddings treats these as the known ids.
     */
    private fun getPendingExternalIds(): ArrayList<String> {
        val pendingExternalIds = ArrayList<String>()
        val allPersons = repository.getAllPersons()

        for (person in allPersons) {
            if (person.lastTemporaryRegister == 0L) {
                person.id?.let { pendingExternalIds.add(it) }
            }
        }

        return pendingExternalIds
    }

    /**
     * Only CODE_MISSING_PARAMETER keeps its own code and message. Every other code is reported as
     * CODE_ERROR_TO_DOWNLOAD with the download-failed message.
     */
    private fun sendErrorResponse(code: Int, callback: (Bundle) -> Unit) {
        val errorMessage =
            if (code == CODE_MISSING_PARAMETER) appContext.getString(R.string.missing_params)
            else appContext.getString(R.string.download_failed)

        val errorBundle =
            FileUtils.buildResultBundle(
                if (code == CODE_MISSING_PARAMETER) CODE_MISSING_PARAMETER
                else CODE_ERROR_TO_DOWNLOAD,
                if (code == CODE_MISSING_PARAMETER) "missing_parameter"
                else "download_error",
                errorMessage
            )

        callback(errorBundle)
    }

    /**
     * Builds one entry per person: added entries for synced records, updated entries for updated
     * ones and deleted entries for not-active ids, in that order. Ids removed through
     * removed_embeddings or deletePersons are not listed. The callback runs synchronously before
     * the method returns.
     */
    private fun buildResultJson(embeddingsResponse: EmbeddingsResponse, callback: (JSONArray) -> Unit) {
        val personsJsonResult = JSONArray()
        embeddingsResponse.embeddingsSynced?.forEach { json ->
            val personJson = JSONObject()
            personJson.put("message", context.getString(R.string.person_registered_with_success))
            personJson.put("code", CODE_PERSON_ADDED)
            personJson.put("status", "person_added")
            personJson.put("external_id", json.getString("external_id"))
            personsJsonResult.put(personJson)
        }

        embeddingsResponse.embeddingsUpdated?.forEach { json ->
            val personJson = JSONObject()
            personJson.put("message", context.getString(R.string.person_updated_with_success))
            personJson.put("code", CODE_PERSON_UPDATED)
            personJson.put("status", "person_updated")
            personJson.put("external_id", json.getString("external_id"))
            personsJsonResult.put(personJson)
        }

        // The not-active list holds each record's _id string, which is placed under external_id.
        embeddingsResponse.embeddingsNotActive?.forEach { externalId ->
            val personJson = JSONObject()
            personJson.put("message", context.getString(R.string.person_deleted))
            personJson.put("code", CODE_PERSON_DELETED)
            personJson.put("status", "person_deleted")
            personJson.put("external_id", externalId)
            personsJsonResult.put(personJson)
        }

        callback(personsJsonResult)
    }

    /**
     * Stores the per-person JSON as a string under persons; the callback fires before this method
     * returns because buildResultJson calls back synchronously.
     */
    private fun sendSuccessResponse(embeddingsResponse: EmbeddingsResponse, callback: (Bundle) -> Unit) {
        val successBundle =
            FileUtils.buildResultBundle(
                CODE.SUCCESS,
                "success",
                context.getString(R.string.syncing_completed_with_success)
            )

        buildResultJson(embeddingsResponse) { personsJsonResponse ->
            successBundle.putString("persons", personsJsonResponse.toString())
            callback(successBundle)
        }
    }

    /**
     * Removes the directory that holds the stored id list. fetchServerEmbeddings calls this before
     * saveExternalIds appends, so the file holds only the latest request's ids.
     */
    fun clearExternalIdsCache() {
        try {
            val directoryPath = File(context.filesDir.absolutePath + File.separator + "sync_external_ids")
            if (directoryPath.exists()) {
                directoryPath.deleteRecursively()
                directoryPath.delete()
            }
        } catch (error: Exception) {
            Log.d("ACME", "error", error)
        }
    }

    /**
     * Works in place: the first array is modified and returned, so callers that assign the result
     * keep the same object.
     */
    @Throws(JSONException::class)
    fun mergeEmbeddings(allEmbeddingsData: JSONArray, currentEmbeddingsData: JSONArray): JSONArray {
        for (i in 0 until currentEmbeddingsData.length()) {
            allEmbeddingsData.put(currentEmbeddingsData.getJSONObject(i))
        }
        return allEmbeddingsData
    }

    /**
     * Rebuilds download state from sync_cache_1.json, sync_cache_2.json and onward until a number
     * is missing. Embeddings from all files are concatenated, while removed embeddings and persons
     * already synced come from the last file where they are non-empty. fetchServerEmbeddings
     * creates the directory first, so when called from there the directory exists and currentPage
     * ends at 1 or higher.
     */
    fun loadCache(): Triple<JSONArray, JSONArray?, JSONArray> {
        val path = context.filesDir.absolutePath + File.separator + "sync_cache"
        val cacheDir = File(path)
        if (!cacheDir.exists()) return Triple(JSONArray(), JSONArray(), JSONArray())

        var allEmbeddingsData = JSONArray()
        var currentEmbeddingsData: JsonArray
        var allPersonsAlreadySync = JSONArray()
        var allRemovedEmbeddings: JSONArray? = null
        var currentRemovedEmbeddings: JsonArray
        var currentPersonsAlreadySync: JsonArray

        // Counted once and used only in the progress text.
        val totalCacheFiles = cacheDir.listFiles()!!.size
        var cacheFileNumber = 1
        while (true) {
            Log.d("CACHE", "Tentando carregar o cache: $cacheFileNumber")
            val cacheFile = context.filesDir.absolutePath + File.separator + "sync_cache/sync_cache_" + cacheFileNumber + ".json"
            // Stops at the first missing number, so files after a gap are never read.
            if (!File(cacheFile).exists()) break

            //Event to progress bar updating
            resultReceiver?.let {
                val resultBundle =
                    FileUtils.buildResultBundle(
                        CODE.SYNC_LOADING_CACHE,
                        "sync_loading_cache",
                        "Carregando o cache dos dados: $cacheFileNumber/$totalCacheFiles"
                    )
                it.send(CODE.SYNC_LOADING_CACHE, resultBundle)
            }

            // A file that fails to read or parse, or lacks one of the three arrays, ends loading.
            // Its number becomes currentPage, so the next downloaded page overwrites it, and the
            // data from earlier files is returned.
            try {
                val jsonText = File(cacheFile).readText()
                val json = Gson().fromJson(jsonText, JsonObject::class.java)
                currentPersonsAlreadySync = json.getAsJsonArray("PERSONS_ALREADY_SYNC")
                currentEmbeddingsData = json.getAsJsonArray("EMBEDDINGS")
                currentRemovedEmbeddings = json.getAsJsonArray("REMOVED_EMBEDDINGS")

                // Replaced, not merged, so the latest non-empty file wins.
                if (currentPersonsAlreadySync.size() > 0) {
                    allPersonsAlreadySync = JSONArray(currentPersonsAlreadySync.toString())
                }

                if (currentEmbeddingsData.size() > 0) {
                    val jsonArray = JSONArray(currentEmbeddingsData.toString())
                    allEmbeddingsData = mergeEmbeddings(allEmbeddingsData, jsonArray)
                }

                if (currentRemovedEmbeddings.size() > 0) {
                    allRemovedEmbeddings = JSONArray(currentRemovedEmbeddings.toString())
                }
            } catch (error: Exception) {
                //Cria um log para verificar a mensagem do erro
                Log.d("JSON", "error", error)
                currentPage = cacheFileNumber
                return Triple(allEmbeddingsData, allRemovedEmbeddings, allPersonsAlreadySync)
            }
            cacheFileNumber++
        }
        currentPage = cacheFileNumber

        return Triple(allEmbeddingsData, allRemovedEmbeddings, allPersonsAlreadySync)
    }

    /**
     * Reads the stored id list, one id per line; returns an empty array when the file is absent or
     * unreadable.
     */
    fun readExternalIds(): Array<String> {
        var lines = emptyArray<String>()

        try {
            val path = context.filesDir.absolutePath + File.separator + "sync_external_ids/external_ids.txt"
            val externalIdsFile = File(path)
            if (externalIdsFile.exists()) {
                lines = externalIdsFile.readLines().toTypedArray()
            }
        } catch (error: Exception) {
            Log.d("ACME", "error", error)
        }

        return lines
    }

    /**
     * Wraps each id as an object with an external_id key, keeping the input order.
     */
    fun buildExternalIdsJson(externalIds: Array<String>): JSONArray {
        val jsonArray = JSONArray()
        for (externalId: String in externalIds) {
            val jsonObject = JSONObject()
            jsonObject.put("external_id", externalId)
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    /**
     * Gives each id an updated_at. A non-null lastSyncTime is used as is. Otherwise the value is 0
     * when the person has no stored entries or is in the forced set, and else the largest
     * lastSynced among its entries. Example: entries with lastSynced 100 and 300 give 300. The
     * forced phase passes 0, so all its ids get updated_at 0.
     */
    fun buildUpdatedAtJson(externalIds: Array<String>, lastSyncTime: Long?): JSONArray {
        val jsonArray = JSONArray()

        for (externalId: String in externalIds) {
            val jsonObject = JSONObject()
            var updatedAt: Long = 0

            val embeddingsResult = repository.getEmbeddingsForPerson(externalId)
            jsonObject.put("external_id", externalId)

            if (lastSyncTime != null) {
                jsonObject.put("updated_at", lastSyncTime)
            } else if (embeddingsResult.isEmpty()) {
                jsonObject.put("updated_at", updatedAt)
            } else {
                val forcedPersons = preferences.removedPersons

                if (forcedPersons!!.contains(externalId)) {
                    jsonObject.put("updated_at", updatedAt)
                } else {
                    // Starts below any real value so the first entry always replaces it.
                    updatedAt = Long.MIN_VALUE
                    for (embeddingData: Person in embeddingsResult) {
                        if (embeddingData.lastSynced > updatedAt) {
                            updatedAt = embeddingData.lastSynced
                        }
                    }
                    jsonObject.put("updated_at", updatedAt)
                }
            }
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    /**
     * Appends the ids, one per line, to sync_external_ids/external_ids.txt and creates the
     * directory when it is missing; failures are only logged.
     */
    fun saveExternalIds(externalIds: Array<String>) {
        try {
            // Check if the directory exists and create it if it does not exist
            val directoryPath = File(context.filesDir.absolutePath + File.separator + "sync_external_ids")
            try {
                if (!directoryPath.exists()) {
                    directoryPath.mkdir()
                }
            } catch (error: Exception) {
                Log.d("ACME", "error", error)
            }

            val externalIdsFile = directoryPath.resolve("external_ids.txt")
            PrintWriter(FileWriter(externalIdsFile, true)).use { printWriter ->
                // Write each value followed by a line break
                for (text in externalIds) {
                    printWriter.write("$text\n")
                }
            }
        } catch (error: Exception) {
            Log.d("ACME", "error", error)
        }
    }

    /**
     * Separates the given external_ids into the ones already saved and
     * new ones, and returns the most recent lastSynced date among the
     * saved ones (at least 1).
     */
    fun splitExternalIds(externalIds: Array<String>): Triple<Array<String>, Array<String>, Long> {
        // Because it starts at 1, a set of ids whose persons all have lastSynced 0 still yields 1,
        // the same time that new ids are sent with.
        var latestPersonSynced = 1L
        val existingExternalIds = mutableListOf<String>()
        val newExternalIds = mutableListOf<String>()

        // Get all persons currently saved
        val allPersons = repository.getAllPersons()
        // Keyed by externalId; if two stored persons share one, the later one in the list wins.
        val mapPersons = allPersons.associateBy { it.externalId }

        for (externalId in externalIds) {
            val person = mapPersons[externalId]
            if (person != null) {
                latestPersonSynced = maxOf(latestPersonSynced, person.lastSynced)
                existingExternalIds.add(externalId)
            } else {
                newExternalIds.add(externalId)
            }
        }

        return Triple(
            existingExternalIds.toTypedArray(),
            newExternalIds.toTypedArray(),
            latestPersonSynced
        )
    }

    /**
     * Each entry must be an object with an _id; a null array gives an empty list.
     */
    private fun collectRemovedIds(removedEmbeddingsResponse: JSONArray?, coroutineContext: CoroutineContext): ArrayList<String> {
        val list = ArrayList<String>()

        if (!coroutineContext.isActive) {
            return list
        }

        if (removedEmbeddingsResponse != null) {
            var i = 0
            while (i < removedEmbeddingsResponse.length()) {
                val objParams = removedEmbeddingsResponse.getJSONObject(i)
                val inactiveId = objParams.getString("_id")
                list.add(inactiveId)
                i++
            }
        }
        return list
    }

    /**
     * A 403 wipes all data held by the session store; any other status, even an error, counts as
     * authorized.
     */
    private fun isAuthorized(response: Response): Boolean {
        if (response.statusCode == 403) {
            authStore.clearAllData()
            return false
        }

        return true
    }

    //Manage request -> fetch and save all the embeddings from the API
    fun fetchServerEmbeddings(forceFull: Boolean, externalIds: Array<String>?, coroutineContext: CoroutineContext): Triple<JSONArray?, JSONArray?, Long?> {

        // Pages through the embedding endpoint in up to two phases. A forced phase, used only
        // without an id list and without forceFull, requests the stored forced ids in batches with
        // time 0. The main phase then requests changes since the stored time or, given an id list,
        // one id batch at a time. Each request sends back persons_already_synced from the previous
        // response, and a page without retrieved_all repeats the same batch. The result holds the
        // merged embeddings, the last removed list and the server time, or three nulls whenever
        // the download stops early.
        resultReceiver?.send(
            CODE.SYNC_IN_PROGRESS,
            FileUtils.buildResultBundle(
                CODE.SYNC_IN_PROGRESS,
                "sync_in_progress",
                "DOWNLOAD INITIALIZED"
            )
        )

        val token = authStore.getToken()
        val sharedPreferences = Settings(context)
        val urlToSync = sharedPreferences.apiUrl
        val privateRouteSecret = sharedPreferences.getPrivateRouteKey().toString()
        // Nulls are dropped from the stored forced set.
        val forcedPersons = sharedPreferences.removedPersons?.filterNotNull()

        val mainJsonBody = JSONObject()
        // Created only when a forced phase will run.
        var forcedJsonBody: JSONObject? = null
        var forcedPersonsTotal = 0

        var allEmbeddingsData: JSONArray
        var currentEmbeddingsData: JSONArray

        var currentPersonsAlreadySync: JSONArray
        var allPersonsAlreadySync: JSONArray
        var currentRemovedEmbeddings: JSONArray?

        var isAllEmbeddingsSynced = false

        //Store the requested external ids
        clearExternalIdsCache()
        // An empty array is not stored, but it still takes the id-list path below.
        if (externalIds != null && externalIds.isNotEmpty()) {
            saveExternalIds(externalIds)
        }

        // These two keys are the only ones copied into the forced body.
        mainJsonBody.put("private_route_secret", privateRouteSecret)

        val embedType = EmbedderStrategy.selectEmbedder(context).embedder.embedderType
        mainJsonBody.put("embedder_type", embedType)

        // Without forceFull and with no stored time, last_sync_time is left out of the body.
        if (!forceFull) {
            if (sharedPreferences.lastSyncTime != null) {
                mainJsonBody.put("last_sync_time", sharedPreferences.lastSyncTime)
            }
        } else mainJsonBody.put("last_sync_time", 0)

        Log.d(TAG, "previous_lastSyncTime: ${sharedPreferences.lastSyncTime}")

        //Separating external_ids to get persons updated after last sync registered
        val manyExternalIds: List<Pair<List<String>, Long>>? = if (externalIds != null) {
            // Saved ids are sent with the newest lastSynced among them and new ids with 1, in
            // batches of REQUEST_LIMIT. Example: 25000 saved ids give batches of 10000, 10000 and
            // 5000 that share one time, followed by the batches of new ids.
            val ids = splitExternalIds(externalIds)

            //sync persons registered with lastSyncTime previously registered
            val savedIdBatches = ids.first.toList().chunked(REQUEST_LIMIT).map { Pair(it, ids.third) }

            //sync persons never synced yet
            val newIdBatches = ids.second.toList().chunked(REQUEST_LIMIT).map { Pair(it, 1L) }

            Log.d(TAG, "sync por external IDs")
            // Saved-id batches come first, then new-id batches; an empty input gives an empty
            // list, not null.
            savedIdBatches + newIdBatches
        } else null

        // The forced phase runs only when no id list is given and forceFull is false.
        val forcedPersonsIds = if (externalIds == null && !forceFull && forcedPersons != null && forcedPersons.isNotEmpty()) {
            Log.d(TAG, "forcedPersons: $forcedPersons")
            forcedPersons.toList().chunked(REQUEST_LIMIT)
        } else null

        // Index of the batch being paged in each phase; each one advances only when the server
        // reports retrieved_all.
        var forcedPersonDataPosition = 0
        var manyExternalIdsPosition = 0

        if (forcedPersonsIds != null) {
            // JSONObject(source, names) copies only the named keys, so the forced body starts
            // without the main body's last_sync_time.
            forcedJsonBody = JSONObject(mainJsonBody, arrayOf(
                "private_route_secret",
                "embedder_type"
            ))
            forcedJsonBody.put("last_sync_time", 0) //create forcedJsonBody with lastSyncTime 0
        }

        // Start of the download, used for the remaining-time estimate.
        val currentTimeMillis = System.currentTimeMillis()

        val cacheDir = File(context.filesDir.absolutePath + File.separator + "sync_cache")
        // Created before loadCache so that loading always finds the directory.
        cacheDir.mkdir()

        // Resumes from cached pages: their embeddings become the starting data, and their persons
        // list is the first persons_already_synced sent.
        val (loadedAllEmbeddingsData, loadedAllRemovedEmbeddings, loadedAllPersonsAlreadySync) = loadCache()
        allEmbeddingsData = loadedAllEmbeddingsData
        allPersonsAlreadySync = loadedAllPersonsAlreadySync
        // Stays null when no cache file had removed entries and no page has arrived yet.
        var allRemovedEmbeddings = loadedAllRemovedEmbeddings
        // Set from the first page that carries server_time_stamp, and that value is kept for later
        // pages.
        var lastSyncTime: Long? = null
        var currentPayload = forcedJsonBody ?: mainJsonBody
        // False until the forced phase ends; with no forced body, the first attempt switches it to
        // true.
        var isMainPhase = false

        //Persons already sync will be added to it, then it'll be sent in next request
        do {
            // Checked once per page, before its first request.
            if (!coroutineContext.isActive) {
                Log.d(TAG, "Sync process cancelled!!")
                showMessage("Processo de sincroniza\u00e7\u00e3o foi cancelado pelo usu\u00e1rio!", true)

                resultReceiver?.send(
                    CODE.SYNC_CONNECTION_RETRY,
                    FileUtils.buildResultBundle(
                        CODE.SYNC_CONNECTION_RETRY,
                        "sync_connection_retry",
                        "Processo de sincroniza\u00e7\u00e3o foi cancelado pelo usu\u00e1rio!"
                    )
                )

                return Triple(null, null, null)
            }

            //Will be retried 5 times when some failure can occur
            var retries = 5

            // retries restarts at 5 for each page. Each failure decrements it, and the fifth
            // failure in a row on one page reaches 0 and returns: 4, 3, 2, 1, 0.
            while (retries >= 0) {
                // Written on every attempt, even in the forced phase, so the main phase starts
                // with the list from the last forced page.
                mainJsonBody.put("persons_already_synced", allPersonsAlreadySync)
                if (forcedJsonBody != null && !isMainPhase) {
                    currentPayload = forcedJsonBody
                    // Requests the current forced batch; a page without retrieved_all resends the
                    // same batch with the list returned by the server.
                    val batchToSync = forcedPersonsIds!![forcedPersonDataPosition].toTypedArray()
                    forcedJsonBody.put("external_ids", buildUpdatedAtJson(batchToSync, 0))
                    forcedJsonBody.put("persons_already_synced", allPersonsAlreadySync)
                    // Progress in both phases uses the full size of the forced set, not the batch
                    // size.
                    forcedPersonsTotal = forcedPersons!!.size
                    Log.d(TAG, "currentPayload: forcedJsonBody")
                } else {

                    //reset lastSyncTime and externalIds before setting the current batch of external ids
                    if (manyExternalIds != null) {
                        // 10 is the time sent when the id list is empty; otherwise the batch's own
                        // time and ids replace both values.
                        mainJsonBody.put("last_sync_time", 10)
                        mainJsonBody.put("external_ids", JSONArray())
                        if (manyExternalIds.isNotEmpty()) {
                            val currentExternalIdsBatch = manyExternalIds[manyExternalIdsPosition]
                            mainJsonBody.put("last_sync_time", currentExternalIdsBatch.second)
                            mainJsonBody.put("external_ids", buildExternalIdsJson(currentExternalIdsBatch.first.toTypedArray()))
                        }
                    }

                    Log.d(TAG, "currentPayload: mainJsonBody")
                    currentPayload = mainJsonBody
                    // Once set it stays true, so later attempts never go back to the forced body.
                    isMainPhase = true
                }

                //Make a POST request to all embeddings in the database and wait the result
                val (_, response, result) = "${urlToSync}/api/embedding/all"
                    .httpPost()
                    .timeout(120000)
                    .timeoutRead(120000)
                    .header("Authorization" to "Bearer $token")
                    .header("Content-Type" to "application/json")
                    .body(currentPayload.toString())
                    .responseString()

                //Manage success and fail responses
                when (result) {
                    is Result.Failure -> {
                        // The client reports a 403 as a failure: it wipes everything held by the
                        // session store and ends the sync.
                        if (!isAuthorized(response)) {
                            return Triple(null, null, null)
                        }
                        retries--
                        Log.d(TAG, "RetriesLeft: ${retries} - SyncRequestFailed: ${result.error}")
                        val message = "A requisi\u00e7\u00e3o de sincronizar falhou. Tentativas restantes:  $retries/5. Verifique sua conex\u00e3o com a internet!"
                        showMessage(message, true)

                        resultReceiver?.send(
                            CODE.SYNC_CONNECTION_RETRY,
                            FileUtils.buildResultBundle(
                                CODE.SYNC_CONNECTION_RETRY,
                                "sync_connection_retry",
                                message
                            )
                        )

                        // Five failures in a row on one page end the sync. Pages already written
                        // to sync_cache remain for the next run.
                        if (retries == 0) {
                            val errorMessage = "N\u00e3o foi poss\u00edvel realizar o sincronismo. Verifique sua conex\u00e3o com a internet e tente novamente!"
                            showMessage(errorMessage, true)

                            resultReceiver?.send(
                                CODE.SYNC_CONNECTION_RETRY,
                                FileUtils.buildResultBundle(
                                    CODE.SYNC_CONNECTION_RETRY,
                                    "sync_connection_retry",
                                    errorMessage
                                )
                            )

                            return Triple(null, null, null)
                        }

                        // A cancel during failure handling is checked before the wait.
                        if (!coroutineContext.isActive) {
                            Log.d(TAG, "Sync process canceled!!")
                            showMessage("Processo de sincroniza\u00e7\u00e3o foi cancelado pelo usu\u00e1rio!", true)

                            resultReceiver?.send(
                                CODE.SYNC_CONNECTION_RETRY,
                                FileUtils.buildResultBundle(
                                    CODE.SYNC_CONNECTION_RETRY,
                                    "sync_connection_retry",
                                    "Processo de sincroniza\u00e7\u00e3o foi cancelado pelo usu\u00e1rio!"
                                )
                            )

                            return Triple(null, null, null)
                        }

                        // Blocks the IO thread for 10 seconds; the loop then sends the next
                        // request, and the next cancel check comes only after that request.
                        Thread.sleep(10000)
                        continue
                    }

                    is Result.Success -> {
                        Log.d(TAG, "RetriesLeft: $retries - SyncRequestSuccess")
                        try {
                            // result.get() yields the body text; a body that is not a JSON object
                            // throws, and the catch below ends the sync.
                            val jsonResponse = JSONObject(result.get())
                            // Checked after parsing, as for a failure above.
                            if (!isAuthorized(response)) {
                                return Triple(null, null, null)
                            }

                            // A false success flag ends the sync with no data and no retry.
                            if (!jsonResponse.getBoolean("success")) {
                                return Triple(null, null, null)
                            }

                            try {
                                Log.d("CACHE", "estou na pagina: $currentPage")

                                val dataResponse = jsonResponse.getJSONObject("data")
                                currentEmbeddingsData = dataResponse.getJSONArray("embeddings")
                                // Embeddings accumulate across pages and phases, while removed
                                // embeddings and persons already synced are replaced by each
                                // response.
                                allEmbeddingsData = mergeEmbeddings(allEmbeddingsData, currentEmbeddingsData)
                                currentRemovedEmbeddings = dataResponse.getJSONArray("removed_embeddings")
                                allRemovedEmbeddings = currentRemovedEmbeddings

                                currentPersonsAlreadySync = dataResponse.getJSONArray("persons_already_synced")
                                allPersonsAlreadySync = currentPersonsAlreadySync

                                // Stored from every page, so the last page's value wins.
                                sharedPreferences.isWhiteLabel = dataResponse.getBoolean("brarovio_white_label")

                                val alreadySyncedPersonsTotal = allPersonsAlreadySync.length()

                                //When the server returns no time stamp, the locally saved last sync time is used
                                if (!dataResponse.has("server_time_stamp")) {
                                    // A page without server_time_stamp overwrites lastSyncTime
                                    // with the stored time, even after an earlier page set it. A
                                    // stamp is taken only while lastSyncTime is null, so pages
                                    // stamped 1000 and then 2000 keep 1000.
                                    lastSyncTime = sharedPreferences.lastSyncTime
                                } else if (lastSyncTime == null) lastSyncTime = dataResponse.getLong("server_time_stamp")

                                Log.d(TAG, "lastSyncTime: $lastSyncTime")

                                // retrieved_all ends the current batch. In the main phase without
                                // ids it ends the download; with ids it moves to the next batch
                                // and ends after the last one. In the forced phase it moves to the
                                // next forced batch and switches to the main phase after the last
                                // one.
                                val retrievedAll = dataResponse.getBoolean("retrieved_all")

                                if (isMainPhase) {
                                    if (manyExternalIds == null) {
                                        isAllEmbeddingsSynced = retrievedAll
                                    } else if (retrievedAll) {
                                        //external ids are sent in pages of REQUEST_LIMIT - this counter checks if the last one was reached
                                        manyExternalIdsPosition++
                                        if (manyExternalIdsPosition >= manyExternalIds.size) isAllEmbeddingsSynced = true
                                    }
                                } else if (retrievedAll) {
                                    //forced persons sync runs in pages of REQUEST_LIMIT - this counter checks if the last one was reached
                                    forcedPersonDataPosition++
                                    if (forcedPersonDataPosition >= forcedPersonsIds!!.size) isMainPhase = true
                                }

                                //Structure to save the most recent json file
                                val path = context.filesDir.absolutePath + File.separator + "sync_cache/sync_cache_$currentPage.json"

                                // The final page is not cached, so cache files hold only pages of
                                // an unfinished download. A failed write is only printed and
                                // currentPage stays, so the next page reuses that number.
                                if (!isAllEmbeddingsSynced) {
                                    val cacheFileBody = JSONObject()
                                    try {
                                        cacheFileBody.put("EMBEDDINGS", currentEmbeddingsData)
                                        cacheFileBody.put("REMOVED_EMBEDDINGS", currentRemovedEmbeddings)
                                        // Stores the persons list as just returned; loadCache
                                        // later sends it back as persons_already_synced.
                                        cacheFileBody.put("PERSONS_ALREADY_SYNC", allPersonsAlreadySync)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                    try {
                                        PrintWriter(FileWriter(path, false)).use { printWriter ->
                                            printWriter.write(cacheFileBody.toString())
                                        }
                                        currentPage++
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }

                                //Calculate the sync progress
                                val totalSyncedPersons: Int = if (externalIds != null) {
                                    // With an id list, the total is the server's total_persons
                                    // alone. Without one, the forced-set size is added in the main
                                    // phase and used alone in the forced phase.
                                    dataResponse.getInt("total_persons")
                                } else {
                                    if (!isMainPhase) {
                                        //current page is forced persons page
                                        forcedPersonsTotal
                                    } else {
                                        dataResponse.getInt("total_persons") + forcedPersonsTotal
                                    }
                                }

                                //Event to progress bar updating
                                var syncProgress = 0f
                                if (totalSyncedPersons != 0) {
                                    // Example: 75 persons already synced against total_persons 200
                                    // plus 50 forced gives 100 * 75 / 250 = 30%. A zero total
                                    // shows as 100%.
                                    syncProgress = 100f * (alreadySyncedPersonsTotal / totalSyncedPersons.toFloat())
                                } else syncProgress = 100f

                                val spentSeconds = ((System.currentTimeMillis() - currentTimeMillis) / 1000.0).toInt()
                                // Uses the same constant-rate estimate as saveEmbeddings: 20 s
                                // spent at 30% gives 20*100/30 = 66, minus 20, which is 46 s.
                                val remainingSeconds = (spentSeconds * 100 / syncProgress).toInt() - spentSeconds

                                resultReceiver?.let {
                                    val resultBundle =
                                        FileUtils.buildResultBundle(
                                            CODE.SYNC_IN_PROGRESS,
                                            "sync_in_progress",
                                            "DOWNLOADING"
                                        )
                                    with(resultBundle) {
                                        putFloat("sync_progress", syncProgress)
                                        putInt("remaining_time", remainingSeconds)
                                        putInt("number_of_already_synced_persons", alreadySyncedPersonsTotal)
                                        putInt("total_synced_persons", totalSyncedPersons)
                                    }
                                    it.send(CODE.SYNC_IN_PROGRESS, resultBundle)
                                }

                                val syncProgressString = String.format("%.2f", syncProgress)
                                val message = "Pessoas baixadas: ${allPersonsAlreadySync.length()}/$totalSyncedPersons\n" +
                                        "Progresso: ${syncProgressString}%\n" +
                                        "Tempo restante: ${remainingSeconds}s"

                                showMessage(message, true)
                            } catch (e: JSONException) {
                                // A page missing a field ends the sync with no data, as any other
                                // error below; repeating it would never reach retrieved_all.
                                Log.d(TAG, "getServerEmbeddings: ${(e.localizedMessage)}")
                                return Triple(null, null, null)
                            }
                        } catch (e: Exception) {
                            // Any other error on a successful response, including a malformed
                            // body, ends the sync without a retry.
                            Log.d(TAG, "getServerEmbeddings: ${(e.localizedMessage)}")
                            return Triple(null, null, null)
                        }
                    }
                }

                // Checked after each successful page, before the next one is requested.
                if (!coroutineContext.isActive) {
                    Log.d(TAG, "Sync process canceled!!")
                    showMessage("Processo de sincroniza\u00e7\u00e3o foi cancelado pelo usu\u00e1rio!", true)

                    resultReceiver?.send(
                        CODE.SYNC_CONNECTION_RETRY,
                        FileUtils.buildResultBundle(
                            CODE.SYNC_CONNECTION_RETRY,
                            "sync_connection_retry",
                            "Processo de sincroniza\u00e7\u00e3o foi cancelado pelo usu\u00e1rio!"
                        )
                    )

                    return Triple(null, null, null)
                }

                // Leaves the retry loop after a successful page; the outer loop requests the next
                // page until isAllEmbeddingsSynced is true.
                break
            }

        } while (!isAllEmbeddingsSynced)

        Log.d("ACME", allEmbeddingsData.length().toString())

        // lastSyncTime can still be null here if no page carried a stamp and no time was stored.
        return Triple(allEmbeddingsData, allRemovedEmbeddings, lastSyncTime)
    }

    companion object {
        private const val TAG = "ACME-REGISTER-SERVICE"
        /**
         * Result codes placed in Bundles and in the per-person JSON; of these, only
         * CODE_ERROR_TO_DOWNLOAD is passed to sendErrorResponse in this class.
         */
        private const val CODE_MISSING_PARAMETER = 101
        private const val CODE_ERROR_TO_DOWNLOAD = 107
        private const val CODE_PERSON_ADDED = 116
        private const val CODE_PERSON_UPDATED = 117
        private const val CODE_PERSON_DELETED = 118
        /**
         * Maximum number of ids in one request batch, for both forced and id-list batches; unlike
         * the codes above, it is public.
         */
        const val REQUEST_LIMIT = 10000
    }
}
