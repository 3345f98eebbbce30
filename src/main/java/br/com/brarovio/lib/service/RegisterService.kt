/*
 * Runs as a bound Android service through which clients in the same process register faces, list
 * registered people, synchronise embeddings and wait for new registrations, reaching it through
 * LocalBinder. onCreate builds the FaceRecognizer and an SQS client, and onBind builds the
 * EmbeddingSync that synchronize and cancelDownloadSync rely on, so those two need a bind first.
 * Each public operation passes the AuthChecker gates, calls the recognizer or sync helper, and
 * reports through the caller's (Int, Bundle) callback, restarting the recognizer after work that
 * reads or changes its data. waitNewRegisterReady polls an SQS queue chosen from the stored auth
 * token until every requested external id appears in a ready-to-sync message or a retry limit is
 * reached.
 */
package br.com.brarovio.lib.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import android.os.ResultReceiver
import android.util.Log
import config.AwsCredentials
import app.audit.EmbeddingSync
import auth2.AuthChecker
import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.sqs.SqsClient
import aws.sdk.kotlin.services.sqs.model.QueueAttributeName
import aws.sdk.kotlin.services.sqs.model.ReceiveMessageRequest
import br.com.brarovio.lib.FaceRecognizer
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import model.AuthStorage
import org.json.JSONObject
import app.util.FileUtils
import java.nio.charset.Charset

class RegisterService : Service(), AuthChecker {
    /**
     * Shape of an SQS message body; only updated is read, but the other properties have no
     * defaults, so kotlinx.serialization rejects a body that lacks any of them and the throw lands
     * in the polling loop's catch.
     */
    @Serializable
    data class Ready2Sync(
        val company_id: List<String>,
        val group_id: List<String>,
        val timestamp: Float,
        val updated: List<String>
    )

    /**
     * Every use goes through ?., so while this is null the operations stop after their checks and
     * never call back.
     */
    private var mBrarovioLib: FaceRecognizer? = null
    private lateinit var mIntent: Intent
    private lateinit var sqsClient: SqsClient

    /**
     * Read once when the service object is constructed and wrapped in the static provider that the
     * SQS client built in onCreate uses.
     */
    private val ACCESS_KEY_ID = AwsCredentials.accessKeyId()
    private val SECRET_ACCESS_KEY = AwsCredentials.secretAccessKey()
    private val staticCredentials = StaticCredentialsProvider {
        accessKeyId = ACCESS_KEY_ID
        secretAccessKey = SECRET_ACCESS_KEY
    }

    private val mBinder = LocalBinder()
    /**
     * Started in onCreate and quit in onDestroy.
     */
    private lateinit var handlerThread: HandlerThread

    /**
     * Null until onBind; synchronize dereferences it with !!, so calling it before a bind throws
     * NullPointerException.
     */
    private var syncRepo: EmbeddingSync? = null

    /**
     * Does nothing before the first bind.
     */
    fun cancelDownloadSync() {
        if (syncRepo != null) {
            Log.d("BRAROVIO", "Tentando cancelar o processo de download sync..1")
            syncRepo!!.cancelRunningSync()
        }
    }

    /**
     * These overrides forward to AuthChecker's implementations unchanged.
     */
    override fun getAuthErrorBundle(context: Context) = super.getAuthErrorBundle(context)
    override fun getLivenessDownloadAgainBundle() = super.getLivenessDownloadAgainBundle()

    /**
     * The recognizer is restarted after every listing. The result is delivered only when the
     * response is non-null, so a null response or null mBrarovioLib never calls back.
     */
    fun getRegistered(result: (Int, Bundle) -> Unit) {
        // A false result ends the call here; this method sends nothing further.
        if (!isAuthenticated(applicationContext, result)) return
        mBrarovioLib?.listRegisteredFaces { response ->
            mBrarovioLib?.restart(applicationContext)
            response?.also { personsResponse ->
                if (personsResponse.status == "success") {
                    getSuccessBundle().also {
                        it.putString(
                            "external_ids",
                            personsResponse.persons.toString()
                        )
                        result(
                            CODE.SUCCESS,
                            it
                        )
                    }
                } else {
                    FileUtils.buildResultBundle(
                        personsResponse.code,
                        personsResponse.status,
                        personsResponse.message
                    ).also {
                        result(
                            personsResponse.code,
                            it
                        )
                    }
                }
            }
        }
    }

    override fun getSuccessBundle() = super.getSuccessBundle()
    override fun isAuthenticated(context: Context) = super.isAuthenticated(context)
    override fun isConnected(context: Context, callback: (Int, Bundle) -> Unit) = super.isConnected(context, callback)

    override fun isWeightOkay(context: Context, recognizer: FaceRecognizer?, callback: (Int, Bundle) -> Unit) =
        super.isWeightOkay(context, recognizer, callback)

    /**
     * Each bind builds a new EmbeddingSync and replaces the previous one, so cancelDownloadSync
     * reaches only the newest.
     */
    override fun onBind(intent: Intent): IBinder? {
        mIntent = intent
        syncRepo = EmbeddingSync(
            applicationContext,
            mIntent
        )
        return mBinder
    }

    override fun onCreate() {
        handlerThread = HandlerThread(
            "RegisterServiceThread",
            Process.THREAD_PRIORITY_BACKGROUND
        ).apply {
            start()
        }
        Log.d(
            "DEBUG-DETECTOR",
            "Criando BrarovioLib"
        )
        // Built before the SQS client, so a failure there leaves recognition working.
        mBrarovioLib = FaceRecognizer(this)
        try{
          Log.d(
                "SQS",
                "Criando SQS Client"
            )
            // If this throws, sqsClient stays uninitialised; each receive in waitNewRegisterReady
            // then throws UninitializedPropertyAccessException, which the loop catches, so that
            // call ends with PERSON_NOT_FOUND after the retry limit.
            sqsClient = SqsClient {
                region = "sa-east-1"
                credentialsProvider = staticCredentials
            }
        }catch (e: Exception){
            Log.w("BRAROVIO", "Erro ao inicializar a conexão das notificacoes de cadastros prontos para sincronizar: $e")
        }
    }

    /**
     * Checks run in order, authentication and then weight, and the recognizer is restarted after
     * every single registration whatever the outcome.
     */
    fun process(photo: ByteArray, externalId: String, isLast: Boolean, result: (Int, Bundle) -> Unit) {
        if (!isAuthenticated(applicationContext, result)) return
        if (!isWeightOkay(applicationContext, mBrarovioLib, result)) return

        mBrarovioLib?.also { lib ->
            lib.registerFromBytes(photo, externalId, false) { response ->
                mBrarovioLib?.restart(applicationContext)

                val resultBundle = if (response.code == CODE.SUCCESS) {
                    getSuccessBundle().also {
                        it.putString(
                            "person",
                            response.person.toString()
                        )
                    }
                } else {
                    FileUtils.buildResultBundle(
                        response.code,
                        response.status,
                        response.message
                    )
                }

                result(response.code, resultBundle)
            }
        }
    }

    fun registerTemporaryPerson(
        photo: ByteArray,
        externalId: String,
        isLast: Boolean,
        result: (Int, Bundle) -> Unit
    ) {
        // Every answer carries the caller's id, by which the bridge's caller matches results to inputs.
        val answer: (Int, Bundle) -> Unit = { code, bundle -> result(code, bundle.apply { putString("external_id", externalId) }) }
        if (!isAuthenticated(applicationContext, answer)) return
        if (!isWeightOkay(applicationContext, mBrarovioLib, answer)) return

        // Warmed up before each photo but restarted only when isLast is true, so a batch of
        // temporary photos keeps the recognizer loaded until the last one answers.
        mBrarovioLib?.warmUp(applicationContext)

        mBrarovioLib?.registerFromBytes(photo, externalId, true) { response ->
            if (isLast) {
                mBrarovioLib?.restart(applicationContext)
            }

            val resultBundle = if (response.code == CODE.SUCCESS) {
                getSuccessBundle().also {
                    it.putString(
                        "person",
                        response.person.toString()
                    )
                }
            } else {
                FileUtils.buildResultBundle(
                    response.code,
                    response.status,
                    response.message
                )
            }

            // Advice is attached on success and on failure alike.
            resultBundle.putString("advice", response.advice)
            answer(response.code, resultBundle)
        }
    }

    /**
     * Authentication, weight and connectivity are checked in that order; the first failing check
     * ends the call.
     */
    fun synchronize(overrideSyncTime: Boolean = false, externalIds: Array<String>? = null, removeExisting: Boolean = true, progressReceiver: ServiceResultReceiver? = null, callback: (Int, Bundle) -> Unit) {
        if (!isAuthenticated(applicationContext, callback)) return
        if (!isWeightOkay(applicationContext, mBrarovioLib, callback)) return
        if (!isConnected(applicationContext, callback)) return

        // true quando todos os external ids pedidos ja constam nos registros locais
        var fullSync = false

        // Example: local ids [a, b, c] and requested [a, c] give fullSync true; requested [a, d]
        // gives false. A null or empty list leaves it false.
        if (externalIds != null && externalIds.isNotEmpty()) {
            val registeredIdsList = syncRepo!!.readExternalIds().toList()
            val queryList = externalIds.toList()

            fullSync = registeredIdsList.containsAll(queryList)
        }

        syncRepo!!.startSync(overrideSyncTime, externalIds, removeExisting, progressReceiver) { bundle: Bundle ->
            val code = bundle.getInt("code")
            // Only a successful sync that may have brought records not already local restarts the
            // recognizer; failures never do.
            if (code == CODE.SUCCESS && !fullSync) {
                mBrarovioLib?.restart(applicationContext)
            }
            callback(code, bundle)
        }
    }

    /**
     * Suspends while polling and calls back once, with SUCCESS listing the found ids or with
     * PERSON_NOT_FOUND when the retry limit is reached.
     */
    suspend fun waitNewRegisterReady(externalIds: Array<String>? = null, callback: (Int, Bundle) -> Unit) {
        if (!isAuthenticated(applicationContext, callback)) return
        if (!isConnected(applicationContext, callback)) return

        // An empty list is refused up front, since the success test needs at least one found id.
        if (externalIds == null || externalIds.isEmpty()) {
            FileUtils.buildResultBundle(CODE.ERROR_PARAM, "error_parameter", "Lista de external ids não pode ser vazia ou nula!").also { bundle ->
                callback(CODE.ERROR_PARAM, bundle)
            }
            return
        }

        //Obtendo company e group id do token
        val authToken = AuthStorage(applicationContext).authToken;
        val charset: Charset = Charset.forName("UTF-8")
        // Takes the token's second dot-separated segment as the payload; a null token yields an
        // empty string that JSONObject cannot parse, and a token with no second segment makes
        // get(1) throw, both before polling starts and outside any catch.
        val tokenParts = authToken?.split('.')
        val bytes = android.util.Base64.decode(tokenParts?.get(1) ?: "", android.util.Base64.DEFAULT)
        val content = String(bytes, charset);
        val jsonContent = JSONObject(content.toString());
        // Key presence is tested by searching the whole JSON text, so the key name appearing
        // inside some value also counts as present.
        val username = if(jsonContent.toString().contains("usr")) jsonContent.get("usr") else ""
        val groupId = if(jsonContent.toString().contains("group_id")) jsonContent.get("group_id") as String else ""
        val companyId = if(jsonContent.toString().contains("company_id")) jsonContent.get("company_id") as String else ""

        // With a 180 s listener window, messages sent more than three minutes before this call are
        // skipped.
        var startTimestamp = System.currentTimeMillis()
        val listenerTimeInSeconds = 60 * 3
        startTimestamp = startTimestamp - (listenerTimeInSeconds * 1000)

        var topic = ""
        Log.d("SNS", "waitNewRegistered: trying to subscribe")

        // The group id is preferred, the company id is the fallback, and the result serves as the
        // queue URL.
        topic = if(groupId != "") groupId else if(companyId != "") companyId else ""

        val maxWaitTimeInSeconds = listenerTimeInSeconds
        // timeOut is 180 / 3 = 60, so waitTimeSeconds is 180 / 60 = 3: each receive long-polls for
        // up to three seconds.
        val timeOut = maxWaitTimeInSeconds / 3
        val builder: ReceiveMessageRequest.Builder.() -> Unit = {
            queueUrl = topic
            attributeNames = listOf(QueueAttributeName.All)
            maxNumberOfMessages = 10
            visibilityTimeout = 2
            waitTimeSeconds = maxWaitTimeInSeconds / timeOut
        }
        // One request object is reused for every poll.
        val receiveRequest = ReceiveMessageRequest(builder)

        var found : Array<String> = arrayOf()
        // ignoreUnknownKeys lets bodies carry fields that Ready2Sync does not declare.
        val configurer: JsonBuilder.() -> Unit = {
            ignoreUnknownKeys = true
            allowStructuredMapKeys = true
            prettyPrint = true
        }
        val json = Json(builderAction = configurer)
        var retries = 0
        Log.d("SQS", "waitNewRegistered: trying to receive messages from SQS")

        while (true) {
            try{
                // Every receive call counts toward the limit, one that throws too; a throw waits
                // as long as an unanswered poll before the next try.
                retries += 1
                val response = sqsClient.receiveMessage(receiveRequest)
                Log.d("SQS", "waitNewRegistered: Retry number $retries")
                // When messages is null no extra delay runs; the next poll follows at once, paced
                // only by the three-second long poll.
                if (response.messages != null) {
                    response.messages!!.forEach { message ->
                        val timestamp = message.attributes!!["SentTimestamp"]!!.toLong()

                        if (timestamp < startTimestamp) {
                            Log.d("SQS", "waitNewRegistered: Message Timestamp diff: ${(startTimestamp - timestamp)} \n Listener Creation Timestamp: $startTimestamp")
                        }else{
                            externalIds.forEach { externalId ->
                                if(message.body!!.contains(externalId) && !found.contains(externalId)){
                                    val messageDecoded = json.decodeFromString<Ready2Sync>(message.body!!)

                                    if(messageDecoded.updated.contains(externalId)){
                                        found += externalId
                                        Log.d("SQS", "waitNewRegistered: Found ${externalId}")
                                    }
                                }
                            }
                        }
                    }

                    // found never holds an id twice, so reaching the requested count means every
                    // requested id has been seen.
                    if(found.isNotEmpty() && found.size >= externalIds.size){
                        getSuccessBundle().also { bundle ->
                            bundle.putString(
                                "external_ids", java.util.Arrays.toString(found)
                            )
                            callback(
                                CODE.SUCCESS,
                                bundle
                            )
                        }
                        break
                    }else{
                        // 1000 × 3 gives a three-second pause before the next poll.
                        delay(1000 * (maxWaitTimeInSeconds / timeOut).toLong())
                    }
                }
            }catch (e: Exception){
                Log.w("BRAROVIO", "Erro ao conectar nas notificacoes de cadastros prontos para sincronizar: $e \n Tentando novamente...")
                delay(1000 * (maxWaitTimeInSeconds / timeOut).toLong())
            }

            // The retry limit is 120 / 3 = 40 receive calls, each followed by up to three seconds
            // of long poll and usually a three-second pause.
            if( found.size >= externalIds.size || retries >= 120 / (maxWaitTimeInSeconds / timeOut)){
                FileUtils.buildResultBundle(CODE.PERSON_NOT_FOUND, "person_not_found", "Pessoas não foram encontrada na lista de alteradas nos últimos minutos!").also { bundle ->
                    callback(CODE.PERSON_NOT_FOUND, bundle)
                }
                break
            }
        }
    }

    override fun isAuthenticated(
        context: Context,
        receiver: ResultReceiver
    ) = super.isAuthenticated(context, receiver)

    override fun isAuthenticated(
        context: Context,
        callback: (Int, Bundle) -> Unit
    ) = super.isAuthenticated(context, callback)


    /**
     * Hands bound clients the service instance itself, so calls run directly on it.
     */
    inner class LocalBinder : Binder() {
        val service: RegisterService
            get() = this@RegisterService
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed while started.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY;

    override fun onDestroy() {
        // Stops the looper of the thread started in onCreate before the service is torn down.
        handlerThread.quit()
        super.onDestroy()
    }

    companion object {
        const val TAG = "BRAROVIO-REGISTER-SERVICE"
    }
}
