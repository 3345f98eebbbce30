/*
 * Recognises faces in camera frames: processImage detects a face and gates it on quality and
 * optional passive or active liveness. alignFaceAndProcessEmbedding then extracts an embedding,
 * onRecognized and recognizeWithoutLiveness search the registered embeddings, and
 * callPosRecognized builds the result. Every outcome reaches the Listener as onRecognized or
 * onError, usually followed by setIntervalToNewRecognize, which closes the isReadyToRecognize gate
 * and reopens it from a Timer thread. Fields such as correctPosition, skipNextDetection, isFake,
 * lastFakeEmbedding and livenessBlockTime carry state between frames. onViewCreated must run first
 * to build the models, repositories and sensor, and onDestroyView stops frame work and releases
 * the detector.
 */
package br.com.brarovio.lib

import analytics.AnalyticsLogger
import analytics.ErrorReporter
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.camera.core.CameraSelector
import androidx.lifecycle.Lifecycle
import app.audit.AuditManager
import app.audit.NotificationHelper
import app.audit.PersonRepository
import app.audit.RealmManager
import app.face.ActiveLivenessChecker
import app.face.EmbedderStrategy
import app.face.FaceFrameSelector
import app.face.FaceIndex
import app.util.FaceImageUtils
import app.util.FileUtils
import auth2.AuthChecker
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_RECOGNIZE_FRAGMENT.CODE
import com.mimetro.face.FaceLandmarkInfo
import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import model.Person
import model.Settings

/**
 * Frames from CameraFragment arrive through the processImage override, and accelerometer readings
 * arrive as a SensorEventListener. The class is open so that a subclass can override
 * callPosRecognized to change what happens after a match.
 */
open class RecognizeFragment : CameraFragment(), AuthChecker, SensorEventListener {

    /**
     * Brightness to restore after the liveness flash. It is 0.5f until onViewCreated captures the
     * window's real value, which may be BRIGHTNESS_OVERRIDE_NONE (-1); that value is later
     * restored as "no override".
     */
    private var originalScreenBrightness: Float? = 0.5f
    /**
     * Raised in the active-liveness path when the final crop's embedding stays too far from the
     * crop taken during the tasks. It is cleared at the start of every active-liveness frame, and
     * checkLivenessToBlock reads it to choose a fraud block.
     */
    private var cropIsDifferentFromLivenssBuffer: Boolean = false
    /**
     * When true, results also drive on-screen advice, the recognizeActivityTimeout check swaps
     * messages for the timeout variant, and failures arm an extra 2-second interval.
     */
    var calledFromActivity: Boolean = false

    /**
     * Applies a window brightness in the 0 to 1 range, or hands control back to the system when
     * newBrightness is negative. With setOriginal it first records the current value in
     * originalScreenBrightness; only onViewCreated asks for that. A non-Activity context makes the
     * call a no-op, and a null newBrightness throws at the !! check. Example: a captured original
     * of -1, passed back later, takes the else branch and clears the override.
     */
    private fun adjustScreenBrightness(context: Context, newBrightness: Float?, setOriginal: Boolean = false) {
        val activity: Activity = context as? Activity ?: return
        val attributes: WindowManager.LayoutParams = activity.window.attributes
        Log.d("BRAROVIO-DEBUG", "Screen brightness: ${attributes.screenBrightness} : $newBrightness")

        if (setOriginal)
            originalScreenBrightness = attributes.screenBrightness

        if (newBrightness!! >= 0) {
            attributes.screenBrightness = newBrightness
            activity.window.attributes = attributes
        } else {
            attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            activity.window.attributes = attributes
        }
    }
    /**
     * Audit storage obtained in onViewCreated; as a lateinit it must not be read before the view
     * exists.
     */
    lateinit var mAuditRepository: AuditManager
    var mNotificationRepository: NotificationHelper? = null
    /**
     * Set in onViewCreated before initRecognizeVars, whose model branch reads the cached embedding
     * count from it.
     */
    private lateinit var mPersonRepository: PersonRepository
    var listener: Listener? = null
    /**
     * Counts every non-null embedding that onRecognized handles, matched or not. A match is
     * reported only once this count reaches totalRecognized.
     */
    private var recognizedCount = 0
    /**
     * elapsedRealtime at the start of the current frame's detection, used only to log the loop
     * time in onRecognized.
     */
    private var fulltimeLoopDetectRecog: Long = 0L
    /**
     * Counts the successive attempts flagged as fake because they were close to lastFakeEmbedding.
     * When it reaches maxLastFakeCounter, the comparison state is wiped.
     */
    private var lastFakeCounter = 0
    /**
     * Embedding of the last face that passive multi-frame liveness judged fake. Later attempts
     * closer than 0.85 to it are treated as fake too.
     */
    private var lastFakeEmbedding: DoubleArray? = null
    /**
     * Set by onRecognized so that the next frame reaching detection is thrown away instead of
     * analysed.
     */
    private var skipNextDetection: Boolean = false
    /**
     * Matches needed before a result is reported; it is 1 until onViewCreated loads
     * settings.totalRecognized.
     */
    private var totalRecognized: Int = 1
    /**
     * Number of cached embeddings. Zero makes every gated frame report no_persons_registered, and
     * the value caps the nearest-neighbour k at min(2, this).
     */
    private var totalRegisteredPersons = 0
    /**
     * Gate for processImage. It is atomic because the frame thread closes it and the Timer thread
     * of setIntervalToNewRecognize reopens it.
     */
    internal val isReadyToRecognize = AtomicBoolean(true)
    /**
     * Written by the IO coroutine in recognizeWithoutLiveness and read after its latch is
     * released. CountDownLatch.await makes that write visible to the waiting thread.
     */
    private var recognized = false

    /**
     * Analytics sink assigned in initRecognizeVars; the not-recognised and recognised events are
     * logged through it inside try blocks.
     */
    private lateinit var mAnalyticsLogger: AnalyticsLogger

    /**
     * Glasses flag from the latest detection, used to explain a failed match with an eyeglasses
     * advice.
     */
    private var eyesGlasses = false
    /**
     * Fraud verdict for the current attempt. It is null before the first frame and reset to false
     * on each frame that passes the gate. The liveness checks and onRecognized's fake-embedding
     * comparison then set it.
     */
    var isFake: Boolean? = null
    /**
     * Latches the quality gate. Once analyzeFace returns no error, later frames skip it until
     * something clears the flag: onRecognized, updateVariables, a missing face or crop, or the end
     * of a passive sequence.
     */
    private var correctPosition = false

    /**
     * Reference time for recognizeActivityTimeout. It is set when the fragment is created and is
     * public so a host can restart the count.
     */
    var startActivityTime = System.currentTimeMillis()

    private lateinit var embedderStrategy: EmbedderStrategy
    private lateinit var mQualityEvaluator: FaceQualityChecker
    private lateinit var faceIndex: FaceIndex
    /**
     * Set in onDestroyView; after that, processImage returns at once so the released detector is
     * not used.
     */
    private var detectorMemoryReleased = false
    /**
     * Crop width limits passed to analyzeFace, set by updateMinAndMaxWidths together with
     * maskSizePercent.
     */
    private var maxWidthOfCrop = 0.0f
    private var minWidthOfCrop = 0.0f
    private var maskSizePercent = 0f
    private lateinit var passiveLiveness : FaceFrameSelector
    private lateinit var activeLiveness: ActiveLivenessChecker

    /**
     * Rotated crop kept from passive frame selection while the active-liveness tasks run, and
     * compared with the final crop before embedding. setIntervalToNewRecognize recycles it but
     * leaves the reference in place.
     */
    private var duringActiveLivenessCrop : Bitmap? = null
    /**
     * Euclidean embedding distance above which the final crop counts as a different face from
     * duringActiveLivenessCrop.
     */
    private val activeLivenessCropThreshold : Double = 0.6
    /**
     * Counts final-crop frames over activeLivenessCropThreshold; it is reset only when it reaches
     * differenceFacesTolerance.
     */
    private var distanceFakeCounter = 0
    /**
     * When true, active liveness starts the fixed task list with a 60-second timeout and a
     * tolerance of 5 instead of random tasks.
     */
    private var activeLivenessTestTasks = false
    /**
     * Maps externalId to distance for each match the last search accepted; every search clears it
     * first.
     */
    internal var hashDistances = HashMap<String?, Double>()

    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null
    /**
     * Integer part of the accelerometer y value. It starts at 10, so the angle check passes before
     * any reading arrives.
     */
    private var cellphoneAngle = 10
    override fun cropSize(): Int? = settings.cropSize

    /**
     * External IDs of the previous fraud result, compared by verifyLivenessBlockTimeIncrement to
     * decide whether to lengthen the block.
     */
    private var lastsExternalIds = ArrayList<String>(2)

    /**
     * Last embedding produced by alignFaceAndProcessEmbedding; it is cleared once a result is
     * emitted.
     */
    private var embedding: DoubleArray? = DoubleArray(512)
    /**
     * Persons matched by the latest search. recognizeWithoutLiveness replaces it and it is passed
     * to callPosRecognized.
     */
    private var matchPersons = ArrayList<Person>()

    companion object {
        const val TAG = "BRAROVIO-RECOGNIZE-FRAGMENT"
    }

    // Verifica se o contexto ainda está acessível
    fun checkContextIsValid(): Boolean {
        // requireContext throws IllegalStateException when the fragment is not attached, so this
        // turns attachment into a Boolean. The UI coroutines check it before touching views.
        return try {
            requireContext()
            true
        } catch (e: Exception) {
            false
        }
    }


    /**
     * Prepares the models from the result of FileUtils.validateInstallFiles. Results 1 and 2
     * report an IA_ERROR with different messages; 3 builds the embedder, face index, liveness
     * checkers, analytics logger and quality checker and loads the person count; any other value
     * does nothing. The lateinit model fields are assigned only in branch 3, so the rest of the
     * class relies on it having run. Authentication is checked afterwards whatever the branch, and
     * a failure is also sent through onError.
     */
    private fun initRecognizeVars(context: Context) {

        when (FileUtils.validateInstallFiles(context)) {
            1 -> {
                val items = FileUtils.buildResultBundle(
                    CODE.IA_ERROR,
                    "ia_error",
                    context.getString(R.string.without_ia)
                )
                Log.d("EVENTMSGDEBUG", "Novo erro de reconhecimento enviado")
                listener?.onError(items)
            }
            2 -> {
                val items = FileUtils.buildResultBundle(
                    CODE.IA_ERROR,
                    "ia_error",
                    context.getString(R.string.inconsistent_ia)
                )
                Log.d("EVENTMSGDEBUG", "Novo erro de reconhecimento enviado")
                listener?.onError(items)
            }
            3 -> {
                embedderStrategy = EmbedderStrategy.selectEmbedder(context)
                Log.d("BRAROVIO-DETEC", ">>> Iniciando kdtree")
                faceIndex = FaceIndex.getInstance(context)
                // Single-frame liveness uses a one-frame buffer and allows one fake-embedding
                // repeat. Otherwise three frames are buffered and maxLastFakeCounter keeps its 3.
                val frames = if (settings.isLivenessSingleFrame!!){
                    maxLastFakeCounter = 1
                    1
                } else 3
                // Active liveness also uses passive frame selection, so passiveLiveness is created
                // when either option is on. activeLiveness exists only with active liveness
                // enabled, which is why later reads test that setting first.
                if(settings.isLivenessEnabled == true || settings.isActiveLivenessEnabled == true)
                    passiveLiveness = FaceFrameSelector(context, frames)
                if(settings.isActiveLivenessEnabled == true)
                    activeLiveness = ActiveLivenessChecker()

                mAnalyticsLogger = ErrorReporter.getInstance()
                Log.d("GRYFOLIB", "Gryfolytics - instance $mAnalyticsLogger")
                mQualityEvaluator = FaceQualityChecker(context)
                // Computes the crop width limits and mask scale now that the quality checker
                // exists.
                updateVariables()
                Log.d("BRAROVIO-DETEC", ">>> Iniciando Detector")
                // A zero here makes processImage answer every gated frame with
                // no_persons_registered.
                totalRegisteredPersons = mPersonRepository.countCachedEmbeddings()
            }
            else -> {}
        }
        if (!isAuthenticated(context)) {
            val items = FileUtils.buildResultBundle(
                CODE.AUTHENTICATION_ERROR,
                "not_authenticated",
                context.getString(R.string.not_authenticated)
            )
            Log.d("EVENTMSGDEBUG", "Novo erro de reconhecimento enviado")
            listener?.onError(items)
        }
    }

    /**
     * Função de integração de vida com a checagem de bloqueio de recognize.
     */
    private fun checkLivenessToBlock() {
        // Picks one fraud block reason in a fixed priority: rejected brightness first, with a
        // lighting hint in the advice, then the liveDetected flag, then a failed active-liveness
        // run, then a crop mismatch. When none holds, no block is set. Each branch passes
        // livenessBlockTime, which verifyLivenessBlockTimeIncrement may have grown. The
        // isActiveLivenessEnabled test comes before isFailed so that activeLiveness is touched
        // only when it was initialised.
        if (passiveLiveness.brightnessRejected) {
            // Verifica se o fragmento está em um estado válido
            if (isFragmentDetached) {
                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                return
            }
            setFraudEvidenceAndBlock(
                getString(R.string.fraud_advice, "Ajuste a iluminação"),
                livenessBlockTime
            )
        } else if (passiveLiveness.liveDetected) {
            // Verifica se o fragmento está em um estado válido
            if (isFragmentDetached) {
                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                return
            }
            setFraudEvidenceAndBlock(getString(R.string.fraud_advice, ""), livenessBlockTime)
        } else if(settings.isActiveLivenessEnabled!! && activeLiveness.isFailed()){
            // Verifica se o fragmento está em um estado válido
            if (isFragmentDetached) {
                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                return
            }
            setFraudEvidenceAndBlock(getString(R.string.fraud_advice, ""), livenessBlockTime)
        } else if(cropIsDifferentFromLivenssBuffer){
            // Verifica se o fragmento está em um estado válido
            if (isFragmentDetached) {
                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                return
            }
            setFraudEvidenceAndBlock(getString(R.string.fraud_advice, ""), livenessBlockTime)
        }
    }

    /**
     * Alinha o rosto quando o embedder precisa, gera o embedding e segue para o reconhecimento.
     */
    private fun alignFaceAndProcessEmbedding(
        cropForEmbedder: Bitmap,
        landmarks: FaceLandmarkInfo?,
        resizedBmp: Bitmap,
        detectionBoundingBox: Rect
    ) {
        Log.d("DETEXTOR", "funcao Align and face - process embedding")
        // This only works while the activity is at least RESUMED. Otherwise nothing is extracted
        // and onRecognized is not called, so no result is sent for this frame.
        if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
            // Depending on the embedder's inputName, either the face is first aligned from the eye
            // region of the landmarks, which must then be non-null, or the unaligned crop goes
            // straight to extractFeatures.
            embedding = if (embedderStrategy.embedder.inputName == "") {
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                val eyePos = FaceRecognizer.getDetector(requireContext())
                    .getEyeRegion(landmarks!!)
                val faceAlignedBitmap =
                    FaceImageUtils.alignFace(resizedBmp, eyePos, detectionBoundingBox)
                recognizeTimer.addLap("Align")
                // alignFace may return null, in which case the plain crop is embedded.
                val crop = faceAlignedBitmap ?: cropForEmbedder
                embedderStrategy.embedder.extractFeatures(crop)
            } else {
                embedderStrategy.embedder.extractFeatures(
                    cropForEmbedder
                )
            }
            recognizeTimer.addLap("Embedder")

            // With audit on, the current frame becomes slot 0 of cameraImages. This thread raises
            // storeAuditImagesAvaiable and waits on a latch of auditBufferSize-1, returning only
            // after that many countDown calls. With auditBufferSize 1 the count is 0 and await
            // returns at once.
            if(settings.isAuditEnabled!!) {
                // Copiando bitmap original para a lista de bitmaps a serem enviados para auditoria
                cameraImages.clear()
                cameraImages.addBitmap(resizedBmp, 0)
                countDownAudit = CountDownLatch(auditBufferSize-1)
                storeAuditImagesAvaiable = true
                countDownAudit.await()
            }
            // There is no isFake check here; onRecognized and callPosRecognized read isFake to
            // choose between a success and a fraud result.
            onRecognized(embedding)
        }
    }

    /**
     * Compara o embedding com as pessoas cadastradas e envia o resultado ao listener.
     */
    private fun onRecognized(embedding: DoubleArray?): List<String> {
        Log.d("BRAROVIO-RECOGNIZE-FRAGMENT", "onRecognized-L517: $matchPersons")
        // Returns the external IDs reported on success, otherwise an empty list.
        val companiesIdsList = arrayListOf<String>()
        // Resets per-attempt state before anything can return. It clears the shared
        // FileUtils.items and matchPersons, forgets the previous match, reopens the quality gate
        // and sets skipNextDetection so the next frame is dropped.
        FileUtils.items.clear()
        matchPersons.clear()
        recognized = false
        Log.d("DETEXTOR","setando correct position to False")
        correctPosition = false
        skipNextDetection = true
        try {
            Log.d(TAG, "<<< onRecognized >>>")

            // A null embedding ends the attempt as not_recognized without searching.
            if (embedding == null) {
                recognizeTimer.stop()
                this.embedding = null
                cameraImages.clear()

                // Closes the gate for timeToNewRecognize seconds. When calledFromActivity, a
                // second 2-second timer is armed below, and whichever timer fires first reopens
                // the gate. With timeToNewRecognize 5, recognition resumes after 2 s.
                setIntervalToNewRecognize()
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return companiesIdsList
                }

                var item =
                    FileUtils.buildResultBundle(
                        CODE.NOT_RECOGNIZED,
                        "not_recognized",
                        getString(R.string.not_recognized)
                    )
                Log.d("EVENTMSGDEBUG", "Novo erro de reconhecimento enviado")
                if (calledFromActivity) {
                    // Verifica se o fragmento está em um estado válido
                    if (isFragmentDetached) {
                        Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                        return companiesIdsList
                    }
                    setAdvice(getString(R.string.advice_not_recognized), 5)
                    // Whole seconds since startActivityTime; a recognizeActivityTimeout of 0
                    // disables the check. Example: 12.7 s elapsed gives 12, which exceeds a
                    // timeout of 10, so the message becomes not_recognized_timeout.
                    val timeInSeconds = ((System.currentTimeMillis() - startActivityTime) / 1000.0).toInt()
                    if(settings.recognizeActivityTimeout != 0 && timeInSeconds > settings.recognizeActivityTimeout){
                        // Verifica se o fragmento está em um estado válido
                        if (isFragmentDetached) {
                            Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                            return companiesIdsList
                        }
                        item =
                            FileUtils.buildResultBundle(
                                CODE.NOT_RECOGNIZED,
                                "not_recognized",
                                getString(R.string.not_recognized_timeout)
                            )
                    }
                }
                listener?.onError(item)
                if (calledFromActivity)
                    setIntervalToNewRecognize(2)
                Log.d("BRAROVIO", ">>>> Loop time: ${SystemClock.elapsedRealtime() - fulltimeLoopDetectRecog}")
                return companiesIdsList
            } else {
                // Blocks until the search finishes and has filled matchPersons and recognized.
                recognizeWithoutLiveness(embedding)
                recognizeTimer.addLap("recognize Without Liveness")

                // Counted whether or not there was a match.
                recognizedCount++
                if (recognized) {
                    // Example with totalRecognized 2: a match on the first embedding (count 1)
                    // emits nothing and arms no interval. A match once the count reaches 2 goes on
                    // to callPosRecognized.
                    if (recognizedCount >= totalRecognized) {
                        Log.d("BRAROVIO-RECO", "livenessSensitivity >>> ${settings.livenessSensitivity}")
                        Log.d("BRAROVIO-RECO", "lastFakeEmbedding: $lastFakeEmbedding$isFake \n lastFakeCounter: $lastFakeCounter")
                        Log.d("BRAROVIO-RECO-LAST_FAKE", "lastFakeEmbedding: $lastFakeEmbedding$isFake \n lastFakeCounter: $lastFakeCounter")
                        // Fake embeddings comparison
                        if(lastFakeEmbedding != null && isFake == false && lastFakeCounter < maxLastFakeCounter){
                            // Only checked when this attempt looked live. A Euclidean distance
                            // under 0.85 to the last fake face marks the attempt fake again and
                            // counts the repeat; a larger distance forgets the stored face.
                            val fakeDistance = calculateDistance(lastFakeEmbedding!!, embedding)
                            Log.d(
                                "BRAROVIO-RECO-LAST_FAKE",
                                "Last fake embeddings comparison: DISTANCE-> $fakeDistance"
                            )
                            if (fakeDistance < 0.85) {
                                isFake = true
                                passiveLiveness.liveDetected = true
                                lastFakeCounter += 1
                                Log.d(
                                    "BRAROVIO-RECO-LAST_FAKE",
                                    "Last fake embeddings comparison >>> same person from last fake embedding with $fakeDistance distance"
                                )
                            } else {
                                lastFakeEmbedding = null
                                lastFakeCounter = 0
                                Log.d(
                                    "BRAROVIO-RECO-LAST_FAKE",
                                    "Last fake embeddings comparison >>> different person from last fake embedding with $fakeDistance distance"
                                )
                            }
                        }
                        // Once the repeat count reaches maxLastFakeCounter, the stored face and
                        // the verdict are cleared, so that attempt is treated as live. Example
                        // with a limit of 3: the third close attempt raises the counter to 3 and
                        // is reset here before callPosRecognized sees it. With a limit of 1, the
                        // first close attempt is reset at once.
                        if(lastFakeCounter >= maxLastFakeCounter){
                            lastFakeEmbedding = null
                            lastFakeCounter = 0
                            isFake = false
                            passiveLiveness.liveDetected = false
                            Log.d("BRAROVIO-RECO-LAST_FAKE", "Last fake embeddings comparison >>> Maximo de tentativas de fake pro mesmo rosto atingido.")
                        }

                        // Emits the result for the matched persons; isFake decides there between
                        // success and fraud.
                        callPosRecognized(matchPersons)
                        companiesIdsList.addAll(matchPersons.map { it.externalId!! })
                    }
                }
                else {
                    Log.d("BRAROVIO-RECO", "recognized >>> $recognized")
                    Log.d("BRAROVIO-RECO", "livenessEnabled >>> ${settings.isLivenessEnabled}")
                    Log.d("BRAROVIO-RECO", "livenessSensitivity >>> ${settings.livenessSensitivity}")
                    Log.d("BRAROVIO-RECO", "isFake >>> $isFake")


                    // Se mesmo assim não for possível reconhecer, envie um erro pro usuário
                    if (!recognized) {
                        // stop returns the elapsed recognition time that is logged below.
                        val timeToRecognize = recognizeTimer.stop()
                        this.embedding = null
                        cameraImages.clear()
                        // É falsificação?
                        if(isFake == true){
                            // A fake without a match reports fraud with no IDs and an empty audit
                            // ID, then blocks for livenessBlockTime seconds.
                            onFakeDetection(arrayListOf(), "")
                            // informações para debug
                            Log.d("BRAROVIO-RECO", "isBrightnessDifference >>> ${passiveLiveness.brightnessRejected}")
                            Log.d("BRAROVIO-RECO", "livenessSensitivity >>> ${settings.livenessSensitivity}")
                            Log.d("BRAROVIO-RECO", "${passiveLiveness.liveDetected}")
                            Log.d("BRAROVIO-RECO", "livenessBlockTime >>> $livenessBlockTime")
                            checkLivenessToBlock()
                            setIntervalToNewRecognize(livenessBlockTime)
                            return companiesIdsList // Evitando do onError ser chamado
                        }
                        else if (eyesGlasses) {
                            // With glasses detected, the failure is reported as a bad detection
                            // with an eyeglasses advice. This path arms no interval, so the gate
                            // stays open for the next frame.
                            val items = arrayListOf<String>()
                            // Verifica se o fragmento está em um estado válido
                            if (isFragmentDetached) {
                                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                return companiesIdsList
                            }
                            items.add(getString(R.string.advice_eye_glasses))
                            // Verifica se o fragmento está em um estado válido
                            if (isFragmentDetached) {
                                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                return companiesIdsList
                            }
                            setAdvice(getString(R.string.advice_eye_glasses), 5)
                            onBadDetection(items)
                            return companiesIdsList
                        }
                        // Caso tenha entrado aqui é porque não teve nenhuma falsificação, nem óculos e muito menos foi reconhecido
                        try {
                            // Analytics failures, including a null FileUtils.sharedPath or
                            // isLivenessEnabled, are caught and only logged.
                            mAnalyticsLogger.logNotRecognized(
                                hashMapOf(
                                    "recognition_time" to timeToRecognize.toString(),
                                    "camera" to FileUtils.sharedPath!!,
                                    "liveness" to settings.isLivenessEnabled!!.toString()
                                )
                            )
                        } catch (e: Exception) {
                            Log.d("FLURRY_ERROR", "Erro ao montar hashMap $e")
                        }
                        setIntervalToNewRecognize()
                        // Verifica se o fragmento está em um estado válido
                        if (isFragmentDetached) {
                            Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                            return companiesIdsList
                        }
                        var bundle =
                            FileUtils.buildResultBundle(
                                CODE.NOT_RECOGNIZED,
                                "not_recognized",
                                getString(R.string.not_recognized)
                            )
                        Log.d("EVENTMSGDEBUG", "Novo erro de reconhecimento enviado")
                        if (calledFromActivity) {
                            // Verifica se o fragmento está em um estado válido
                            if (isFragmentDetached) {
                                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                return companiesIdsList
                            }
                            setAdvice(getString(R.string.advice_not_recognized), 5)
                            // Verifica se o fragmento está em um estado válido
                            if (isFragmentDetached) {
                                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                return companiesIdsList
                            }
                            val timeInSeconds = ((System.currentTimeMillis() - startActivityTime) / 1000.0).toInt()
                            if(settings.recognizeActivityTimeout != 0 && timeInSeconds > settings.recognizeActivityTimeout) {
                                // Verifica se o fragmento está em um estado válido
                                if (isFragmentDetached) {
                                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                    return companiesIdsList
                                }
                                bundle = FileUtils.buildResultBundle(
                                    CODE.NOT_RECOGNIZED,
                                    "not_recognized",
                                    getString(R.string.not_recognized_timeout)
                                )
                            }
                        }
                        listener?.onError(bundle)
                        // Same double interval as the null-embedding path: the 2-second timer
                        // reopens the gate first when it is the shorter one.
                        if (calledFromActivity)
                            setIntervalToNewRecognize(2)
                    }
                }
            }
        } catch (e: IllegalStateException) {
            // requireContext and getString throw IllegalStateException once the fragment is
            // detached. That ends the attempt quietly with whatever list was built so far.
            Log.e("BRAROVIO", e.localizedMessage, e)
        }

        return companiesIdsList
    }

    /**
     * Searches the face index on an IO coroutine while the caller waits on a latch, so it behaves
     * as a synchronous call. Results go into matchPersons, hashDistances, FileUtils.items and
     * recognized. A match is any neighbour whose distance is below the embedder's threshold. Both
     * the normal path and the exception path count the latch down; without that, the caller's
     * await would never return.
     */
    private fun recognizeWithoutLiveness(queryEmbedding: DoubleArray) {
        val latch = CountDownLatch(1)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val threshold = embedderStrategy.embedder.threshold
                // k is min(2, totalRegisteredPersons). A null kdTree makes the !! throw, and the
                // catch turns that into "not recognised".
                val nPersons = faceIndex.kdTree?.knn(queryEmbedding, min(2, totalRegisteredPersons))!!
                val personsFound = arrayOfNulls<Person>(nPersons.size)
                val foundMatches = ArrayList<Person>()

                nPersons.forEach {
                    Log.d("DISTANCE", "" + it.distance)
                }

                Log.d("BRAROVIO", "nPersons.size >>> ${nPersons.size}")

                hashDistances.clear()
                if (nPersons.size >= 2) {
                    // Neighbours are resolved only when at least one is under the threshold. Each
                    // neighbour's key is found by a linear scan of embeddingToPerson with
                    // Arrays.equals, and i advances only on a hit. Example with threshold 1.0 and
                    // distances 0.7 and 1.2: both resolve to persons, but only the first enters
                    // foundMatches and hashDistances.
                    if (nPersons[0].distance < threshold || nPersons[1].distance < threshold) {
                        var i = 0
                        nPersons.forEach { nearestEmbedding ->

                            Log.d("BRAROVIO", "personsFound >>> ${nearestEmbedding.distance}")

                            for ((embedding, person) in faceIndex.embeddingToPerson!!) {
                                if (Arrays.equals(
                                        nearestEmbedding.key,
                                        embedding
                                    )
                                ) {
                                    personsFound[i] = person
                                    if (nearestEmbedding.distance < threshold) {
                                        foundMatches.add(personsFound[i]!!)
                                        hashDistances[personsFound[i]!!.externalId] =
                                            nearestEmbedding.distance
                                    }
                                    Log.d("G-THREAD", ">>> Name ${Thread.currentThread().name}")
                                    Log.d("BRAROVIO", "personsFound >>> ${personsFound[i]!!.externalId}")
                                    i++
                                    break
                                }
                            }

                        }
                        // matchPersons is replaced by a new list here, and FileUtils.items
                        // receives the same persons.
                        if (foundMatches.size > 0) {
                            this@RecognizeFragment.matchPersons = foundMatches
                            FileUtils.items.clear()
                            FileUtils.items.addAll(this@RecognizeFragment.matchPersons)
                            recognized = true
                        }
                    }
                }
                // With a single registered person k is 1, and the whole map is scanned without
                // stopping at the first equal key.
                if (nPersons.size == 1 && nPersons[0].distance < threshold) {
                    faceIndex.embeddingToPerson!!.forEach { (embedding, p) ->
                        if (Arrays.equals(
                                nPersons[0].key,
                                embedding
                            )
                        ) {
                            hashDistances.clear()
                            hashDistances[p.externalId] = nPersons[0].distance
                            matchPersons.clear()
                            matchPersons.add(p)
                            recognized = true
                        }
                    }
                    Log.d("BRAROVIO", "MatchPerson sem SVM >>> ${matchPersons[0].externalId}")
                }

                Log.d("BRAROVIO", "$recognized")

                // Must run before the caller's await can return.
                latch.countDown()
            } catch (e: java.lang.Exception) {
                Log.e("BRAROVIO", e.localizedMessage, e)
                latch.countDown()
            }
        }
        latch.await()
    }

    /**
     * Pauses recognition for time seconds. Both ready flags are closed, the waiting advice is
     * shown, and the crop kept from active liveness is recycled. A one-shot non-daemon Timer
     * reopens the flags after time * 1000 ms and then cancels itself so its thread ends. The
     * default is read from settings.timeToNewRecognize on each call. Example: time 3 schedules the
     * task at 3000 ms; the Long multiplication avoids Int overflow. Overlapping calls each get
     * their own Timer, and the earliest to fire reopens recognition.
     */
    private fun setIntervalToNewRecognize(time: Int = settings.timeToNewRecognize!!) {
        ready = false
        isReadyToRecognize.set(false)
        setAdvice("Aguardando novo reconhecimento")
        if (duringActiveLivenessCrop != null) {
            Log.d("BRAROVIO-RECO", "duringActiveLivenessCrop!!.recycle()")
            duringActiveLivenessCrop!!.recycle()
            Log.d("BRAROVIO-RECO", "recycled")
        }
        // Libera um novo reconhecimento depois de "time" segundos
        val timer = Timer("intervalToNewRecognize", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                runBlocking {
                    isReadyToRecognize.set(true)
                    ready = true
                }
                timer.cancel()
            }
        }, time * 1000L)
    }

    /**
     * Handles one camera frame and tells the base class through processed when the frame is done.
     * Nothing is analysed unless isReadyToRecognize is open and recognition is not paused. A frame
     * can end as a dropped frame, a quality advice, an active-liveness step, a passive-liveness
     * step or a full recognition. Several early exits recycle both bitmaps and call processed
     * themselves; paths that fall through reach the processed call at the end.
     */
    override fun processImage(resizedBmp: Bitmap, originalBmp: Bitmap, processed: () -> Unit) {
        Log.d("BRAROVIO-PERF", "recognizeFragment processImage start --> ${System.currentTimeMillis()}")
        val start = System.currentTimeMillis()
        showOrHideBrarovioWhiteLabel()

        if(isReadyToRecognize.get() && !isRecognitionPaused) {
            // Every frame that passes the gate starts with a clean fraud verdict.
            isFake = false
            if (detectorMemoryReleased) return

            // Liveness lights the scene: for the front camera it shows the frontFlash overlay, and
            // it sets full brightness. This happens on the main thread under uiMutex.
            if(settings.isLivenessEnabled!!){
                // Acende a tela e flash
                GlobalScope.launch(Dispatchers.Main) {
                    uiMutex.withLock {
                        if (checkContextIsValid()) {
                            if(lensFacing == CameraSelector.LENS_FACING_FRONT)
                                frontFlash.visibility = View.VISIBLE
                            else frontFlash.visibility = View.INVISIBLE
                            adjustScreenBrightness(requireContext(), 1F)
                        }
                    }
                }
            }

            // With no registered persons there is nothing to search, so every gated frame reports
            // a REGISTER_ERROR instead.
            if (totalRegisteredPersons > 0) {
                Log.d("EVENTMSGDEBUG", "Processando novo frame")
                fulltimeLoopDetectRecog = SystemClock.elapsedRealtime()
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                if (!checkContextIsValid()) {
                    Log.d("BRAROVIO-DEBUG", "[FACE DETECTOR] Contexto não presente. saindo ...")
                    return
                }
                // Detection runs before the skip check, so the detector still sees the frame that
                // is then discarded.
                val (detectionBoundingBox, landmarks, glasses) = FaceRecognizer.getDetector(requireContext())
                    .detectFaceInfo(resizedBmp)

                // Não processe o próximo frame após chegar no modo de detecção.
                if (skipNextDetection) {
                    // The frame right after an onRecognized pass is dropped, and the flag is
                    // cleared so only one frame is skipped.
                    skipNextDetection = false
                    originalBmp.recycle()
                    resizedBmp.recycle() // Libera a memória da imagem original

                    processed.invoke()
                    return
                }
                eyesGlasses = glasses
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                setAdvice("verificando rosto...", 1)
                // A missing box or landmarks resets the quality gate and reports invalid_face. The
                // listener gets this bundle and then a second onError from onBadDetection,
                // carrying the low-quality message and the advice as detectionIssues.
                if (detectionBoundingBox == null || landmarks == null) {
                    correctPosition = false
                    Log.d("BRAROVIO", "Embedding >>> Não detectou um rosto bom")
                    // Verifica se o fragmento está em um estado válido
                    if (isFragmentDetached) {
                        Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                        return
                    }
                    val advice = getString(R.string.invalid_face)
                    setAdvice(advice, 1)
                    // Verifica se o fragmento está em um estado válido
                    if (isFragmentDetached) {
                        Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                        return
                    }
                    var item =
                        FileUtils.buildResultBundle(
                            CODE.NOT_RECOGNIZED,
                            "not_recognized",
                            getString(R.string.invalid_face)
                        )
                    if (calledFromActivity) {
                        val timeInSeconds = ((System.currentTimeMillis() - startActivityTime) / 1000.0).toInt()
                        if (settings.recognizeActivityTimeout != 0 && timeInSeconds > settings.recognizeActivityTimeout) {
                            // Verifica se o fragmento está em um estado válido
                            if (isFragmentDetached) {
                                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                return
                            }
                            item =
                                FileUtils.buildResultBundle(
                                    CODE.NOT_RECOGNIZED,
                                    "not_recognized",
                                    getString(R.string.not_recognized_timeout)
                                )
                            setIntervalToNewRecognize()
                        }
                    }
                    listener?.onError(item)
                    onBadDetection(arrayListOf(advice))
                    recognizeTimer.stop()
                    originalBmp.recycle()
                    resizedBmp.recycle() // Libera a memória da imagem original

                    processed.invoke()
                    return
                } else {
                    val errorString: String?
                    var passiveLivenessProcessDone: Boolean

                    // Starts a task run only once. setEnabled(false) stops later frames from
                    // restarting it until setEnabled(true) is called after a recognition in the
                    // active path.
                    if(settings.isActiveLivenessEnabled!! && activeLiveness.isEnabled()){
                        if(activeLivenessTestTasks){
                            activeLiveness.setTimeoutSeconds(60.0)
                            differenceFacesTolerance = 5
                            activeLiveness.startWithTasks()
                        }
                        else
                            activeLiveness.startRandomTasks()
                        activeLiveness.setEnabled(false)
                    }

                    // Verifica se o fragmento está em um estado válido
                    if (isFragmentDetached) {
                        Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                        return
                    }
                    val landPos = FaceRecognizer.getDetector(requireContext())
                        .getEyeRegion(landmarks)


                    // In active mode analyzeFace runs on every frame until the tasks conclude,
                    // with bufferReady false and the extra flag set. Otherwise it runs until it
                    // first passes, after which correctPosition skips it.
                    val bufferReady = if(settings.isActiveLivenessEnabled!!) activeLiveness.isConcluded() else true
                    if (settings.isActiveLivenessEnabled!! && !activeLiveness.isConcluded()) {
                        errorString = mQualityEvaluator.analyzeFace(detectionBoundingBox, resizedBmp, landmarks, landPos, minWidthOfCrop, maxWidthOfCrop,bufferReady,true)
                    } else if (!correctPosition) {
                        errorString = mQualityEvaluator.analyzeFace(detectionBoundingBox, resizedBmp, landmarks, landPos, minWidthOfCrop, maxWidthOfCrop,bufferReady)
                        if (errorString == null)
                            correctPosition = true
                    } else {
                        errorString = null
                    }

                    // Verifica se o fragmento está em um estado válido
                    if (isFragmentDetached) {
                        Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                        return
                    }
                    // A quality error becomes both the on-screen advice and the single
                    // detectionIssues entry sent through onBadDetection.
                    if (errorString != null) {
                        setAdvice(errorString, 5)
                        onBadDetection(arrayListOf(errorString))
                        originalBmp.recycle()
                        resizedBmp.recycle() // Libera a memória da imagem original

                        recognizeTimer.stop()
                        processed.invoke()
                        return
                    }

                    // Cropping can still fail after a valid box; that case is handled like a
                    // missing face and reopens the quality gate.
                    val crop = FaceImageUtils.cropBitmap(resizedBmp, detectionBoundingBox)
                    // Verifica se o rosto foi de fato encontrado
                    if(crop == null){
                        Log.d("BRAROVIO", "Embedding >>> Não detectou um rosto bom")
                        // Verifica se o fragmento está em um estado válido
                        if (isFragmentDetached) {
                            Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                            return
                        }

                        val advice = getString(R.string.invalid_face)
                        setAdvice(advice, 5)

                        onBadDetection(arrayListOf(advice))

                        recognizeTimer.stop()
                        originalBmp.recycle()
                        resizedBmp.recycle() // Libera a memória da imagem original

                        correctPosition = false
                        processed.invoke()
                        return
                    }

                    recognizeTimer.addLap("Validate")

                    // Active-liveness flow. While the tasks run, each frame updates the task state
                    // and returns before any embedding. After they conclude, the passive verdict
                    // and the crop comparison decide isFake, and recognition follows.
                    if(settings.isActiveLivenessEnabled!!){
                        cropIsDifferentFromLivenssBuffer = false
                        // Mostra onde está o rosto
                        GlobalScope.launch(Dispatchers.Main) {
                            uiMutex.withLock {
                                if (checkContextIsValid()) {
                                    landmarkView.landmarks = landmarks.landmarks
                                }
                            }
                        }
                        Log.d("ACTIVE", "Checando neutral")
                        // A tilted or blurry face gives passive selection no frame this time.
                        if( !activeLiveness.isFaceStraight(landmarks) || mQualityEvaluator.checkFaceBlurry(detectionBoundingBox, originalBmp, crop) != null){
                            Log.d("ACTIVE", "Não estava neutral")
                            passiveLivenessProcessDone = false
                        }
                        else{
                            // selectBestFrame's first value is both the fraud verdict and the done
                            // flag, and result!! throws if it is null. A rotated crop taken while
                            // the tasks are still running is kept for the later identity
                            // comparison.
                            val (result, rotatedCrop) = passiveLiveness.selectBestFrame(originalBmp, crop, settings.isLivenessBrightnessDisabled!!)
                            isFake = result
                            passiveLivenessProcessDone = result!!
                            if (rotatedCrop != null && !activeLiveness.isConcluded())
                                duringActiveLivenessCrop = rotatedCrop
                        }
                        if(!activeLiveness.isConcluded()){
                            val (status, progress) = activeLiveness.evaluate(landmarks)
                            if(status == ActiveLivenessChecker.LivenessStatus.STARTED || status == ActiveLivenessChecker.LivenessStatus.PASSED ){
                                // Verifica se o fragmento está em um estado válido
                                if (isFragmentDetached) {
                                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                    return
                                }
                                // Shows the current task's message, looked up through
                                // getTaskMessages, together with its progress.
                                val taskMessage = activeLiveness.getTaskMessages()[activeLiveness.getCurrentTask()]
                                setActiveLivenessInfo(taskMessage?.let { getString(it) }, progress)
                            }
                            else if(status == ActiveLivenessChecker.LivenessStatus.FAILED){
                                // A failed run marks fraud, but the frame still returns below. The
                                // next frame resets isFake and picks the failure up again through
                                // isFailed.
                                isFake = true
                                endActiveLivenessInfo()
                            }
                            else if(status == ActiveLivenessChecker.LivenessStatus.CONCLUDED){
                                endActiveLivenessInfo()
                            }
                            // While the tasks are unfinished, no recognition happens on this
                            // frame.
                            originalBmp.recycle()
                            resizedBmp.recycle()
                            processed.invoke()
                            return
                        }

                        // PARTE DE BAIXO FICA SÓ PRA CASOS EM QUE O LIVENESS FOI COMPLETADO

                        if(settings.isActiveLivenessEnabled!! && activeLiveness.isFailed()){
                            // After the run, a failed run counts as fraud. Otherwise a fake from
                            // selectBestFrame decides at once, or, with a full buffer,
                            // checkGrayscaleFrame gives the verdict. If none applies,
                            // passiveLivenessProcessDone stays false and nothing more happens this
                            // frame.
                            isFake = true
                            passiveLivenessProcessDone = true
                        }
                        else if(activeLiveness.isConcluded())
                            if(isFake!!)
                                passiveLivenessProcessDone = true
                            else if(passiveLiveness.isBufferFull){
                                val buffer = passiveLiveness.checkGrayscaleFrame(
                                    crop,
                                    lensFacing
                                )
                                isFake = buffer.first
                                passiveLivenessProcessDone = true
                            }
                        endActiveLivenessInfo()
                        Log.d("ACTIVE", "passiveLivenessProcessDone  $passiveLivenessProcessDone")
                        if(passiveLivenessProcessDone){
                            // The face must be sharp again on the final frame.
                            if( mQualityEvaluator.checkFaceBlurry(detectionBoundingBox, originalBmp, crop) == null ){
                                // Compares the final crop with the one kept during the tasks.
                                // Example with differenceFacesTolerance 10: the first nine frames
                                // over 0.6 are dropped to wait for a closer face. The tenth marks
                                // fraud, raises cropIsDifferentFromLivenssBuffer and restarts the
                                // count. Without a kept crop, the attempt is treated as fraud
                                // directly.
                                if (duringActiveLivenessCrop != null && !duringActiveLivenessCrop!!.isRecycled) {
                                        Log.d("BRAROVIO-RECOGNIZE", "comparando crops antes e depois do activeLiveness")
                                        val distance = compareDistanceBetweenCrops(crop, duringActiveLivenessCrop!!)
                                        Log.d("BRAROVIO-RECOGNIZE", "$distance")
                                        if(distance > activeLivenessCropThreshold){
                                            Log.d("BRAROVIO-RECOGNIZE", "muito diferentes")
                                            distanceFakeCounter++
                                            if(distanceFakeCounter < differenceFacesTolerance){
                                                processed.invoke()
                                                return
                                            }
                                            isFake = true
                                            cropIsDifferentFromLivenssBuffer = true
                                            distanceFakeCounter = 0
                                        }
                                } else{
                                    Log.d("BRAROVIO-RECOGNIZE", "duringActiveLivenessCrop é null")
                                    isFake = true
                                }
                                // Hides the flash and restores brightness on the main thread
                                // before embedding.
                                GlobalScope.launch(Dispatchers.Main) { // Volta o brilho pro original
                                    uiMutex.withLock {
                                        if (checkContextIsValid()) {
                                            frontFlash.visibility = View.INVISIBLE
                                            adjustScreenBrightness(requireContext(), originalScreenBrightness, false)
                                        }
                                    }
                                }
                                // continua o processo de reconhecimento

                                alignFaceAndProcessEmbedding(
                                    crop,
                                    landmarks,
                                    resizedBmp,
                                    detectionBoundingBox
                                )
                                if (isFragmentDetached) {
                                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                    return
                                }
                                // Re-arms active liveness so the next attempt starts a fresh task
                                // run.
                                activeLiveness.setEnabled(true)
                                originalBmp.recycle()
                            }
                        }
                    }
                    else if(settings.isLivenessEnabled!!) {
                        // Verifica se o fragmento está em um estado válido
                        if (isFragmentDetached) {
                            Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                            return
                        }
                        try {
                            if (isFragmentDetached) {
                                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                return
                            }
                            setOKAdvice(getString(R.string.advice_good_face), 5)
                            // Verifica se o fragmento está em um estado válido
                            if (isFragmentDetached) {
                                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                return
                            }
                            // Mostra onde está o rosto
                            GlobalScope.launch(Dispatchers.Main) {
                                uiMutex.withLock {
                                    if (checkContextIsValid()) {
                                        landmarkView.landmarks = landmarks.landmarks
                                    }
                                }
                            }
                            // Abre a sequencia para avaliar o estado de vida
                            val (resetValues, result, _) =
                                passiveLiveness.selectBestFrameWithPose(originalBmp, crop, settings.isLivenessBrightnessDisabled!!, lensFacing)
                            // Passive-only flow: selectBestFrameWithPose gathers frames across
                            // calls. result is the fraud verdict, and resetValues says the
                            // sequence is finished and recognition should proceed.
                            isFake = result

                            if (result) {
                                if (isFragmentDetached) {
                                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                    return
                                }
                                // With multi-frame liveness, the aligned embedding of a fake face
                                // is stored in lastFakeEmbedding so onRecognized can flag the same
                                // face on later attempts. A null from alignFace throws here and is
                                // caught below.
                                if (!settings.isLivenessSingleFrame!!){
                                   val resizedBmpNoAlign = FaceImageUtils.alignFace(
                                        resizedBmp,
                                        FaceRecognizer.getDetector(requireContext()).getEyeRegion(landmarks),
                                        detectionBoundingBox
                                    )
                                    val embeddingNoAlign = embedderStrategy.embedder.extractFeatures(resizedBmpNoAlign!!)
                                    lastFakeEmbedding = embeddingNoAlign
                                }
                                GlobalScope.launch(Dispatchers.Main) { // Volta o brilho pro original
                                    uiMutex.withLock {
                                        if (checkContextIsValid()) {
                                            frontFlash.visibility = View.INVISIBLE
                                            textAdvice.visibility = View.GONE
                                            adjustScreenBrightness(requireContext(), originalScreenBrightness, false)
                                        }
                                    }
                                }
                                // Buffers are cleared after a fake so the next sequence starts
                                // empty.
                                passiveLiveness.clearBuffers()
                            }

                            // Fim da sequencia de testes de vida
                            if (resetValues) {
                                // End of the sequence: the quality gate reopens for the next
                                // attempt. Recognition runs even when the verdict is fake, so the
                                // identity can go into the fraud result.
                                correctPosition = false
                                // Verifica se o usuario não está com a cabeça erguida/virada pra baixo
                                if(cellphoneAngle < 5){
                                    // A y reading below 5 also counts as fraud, and liveDetected
                                    // is set so that checkLivenessToBlock blocks for it.
                                    isFake = true
                                    passiveLiveness.liveDetected = true
                                }

                                // Volta o brilho pro original
                                GlobalScope.launch(Dispatchers.Main) {
                                    uiMutex.withLock {
                                        if (checkContextIsValid()) {
                                            frontFlash.visibility = View.INVISIBLE
                                            adjustScreenBrightness(requireContext(), originalScreenBrightness, false)
                                        }
                                    }
                                }


                                // Verifica se o fragmento está em um estado válido
                                if (isFragmentDetached) {
                                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                    return
                                }
                                // continua o processo de reconhecimento
                                alignFaceAndProcessEmbedding(
                                    crop,
                                    landmarks,
                                    resizedBmp,
                                    detectionBoundingBox
                                )

                                if (isFragmentDetached) {
                                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                    return
                                }
                                originalBmp.recycle()
                            } else {
                                // Acende a tela e flash novamente caso não seja o frame que vai fazer o reconhecimento
                                GlobalScope.launch(Dispatchers.Main) {
                                    // The sequence is still collecting, so the flash and full
                                    // brightness are restored for the next frame. The original
                                    // bitmap and crop are recycled inside this coroutine, which
                                    // means later on the main thread and only while the context is
                                    // valid.
                                    uiMutex.withLock {
                                        if (checkContextIsValid()) {
                                            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                                                frontFlash.visibility = View.VISIBLE
                                            } else frontFlash.visibility = View.INVISIBLE
                                            adjustScreenBrightness(requireContext(), 1F, false)
                                            originalBmp.recycle()
                                            crop.recycle()
                                        }
                                    }
                                }
                            }
                        } catch (e: IllegalArgumentException) {
                            Log.e("BRAROVIO", e.localizedMessage, e)
                        } catch (e: NullPointerException) {
                            Log.e("BRAROVIO", e.localizedMessage, e)
                        } finally {
                            // Libera o resizedBmp da memória
                            if (!resizedBmp.isRecycled) {
                                // resizedBmp is recycled here whatever happened above, unless it
                                // already was.
                                Log.d("BRAROVIO", ">>>>>> resizedBmp.recycle")
                                resizedBmp.recycle() // Libera a memória da imagem original
                            }
                        }
                    }
                    else{
                        // Verifica se o fragmento está em um estado válido
                        if (isFragmentDetached) {
                            Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                            return
                        }
                        try {
                            // Without liveness, the flash is hidden and brightness restored, then
                            // the crop goes straight to embedding and recognition.
                            GlobalScope.launch(Dispatchers.Main) { // Volta o brilho pro original
                                uiMutex.withLock {
                                    if (checkContextIsValid()) {
                                        frontFlash.visibility = View.INVISIBLE
                                        adjustScreenBrightness(requireContext(), originalScreenBrightness, false)
                                    }
                                }
                            }
                            if (isFragmentDetached) {
                                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                return
                            }
                            setOKAdvice(getString(R.string.advice_good_face))

                            // continua o processo de reconhecimento
                            alignFaceAndProcessEmbedding(
                                crop,
                                landmarks,
                                resizedBmp,
                                detectionBoundingBox
                            )
                            // Verifica se o fragmento está em um estado válido
                            if (isFragmentDetached) {
                                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                                return
                            }
                            originalBmp.recycle()
                            crop.recycle()
                        } catch (e: IllegalArgumentException) {
                            Log.e("BRAROVIO", e.localizedMessage, e)
                        } catch (e: NullPointerException) {
                            Log.e("BRAROVIO", e.localizedMessage, e)
                        } finally {
                            // Libera o resizedBmp da memória
                            if (!resizedBmp.isRecycled) {
                                Log.d("BRAROVIO", ">>>>>> resizedBmp.recycle")
                                resizedBmp.recycle() // Libera a memória da imagem original
                            }
                        }
                    }
                }
            } else {
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                val item =
                    FileUtils.buildResultBundle(
                        CODE.REGISTER_ERROR,
                        "no_persons_registered",
                        getString(R.string.no_persons_registered)
                    )
                Log.d("EVENTMSGDEBUG", "Novo erro de reconhecimento enviado")
                listener?.onError(item)
                recognizeTimer.stop()
            }
        }

        val finish = System.currentTimeMillis()
        Log.d("BRAROVIO-DEBUG", "tempo decorrido ${finish - start}")

        // Hands the frame back to the camera base class; every path that did not return earlier
        // reaches this call.
        processed.invoke()

        Log.d("BRAROVIO-PERF", "recognizeFragment processImage end --> ${System.currentTimeMillis()}")

    }

    /**
     * Turns matched persons into the final outcome. Persons whose temporary registration has
     * expired are dropped, and duplicates by externalId are skipped. Each kept person adds its
     * externalId to one list and its embeddingPath, or "temporary", to a parallel list at the same
     * index. No survivors gives the not_recognized flow. Survivors give a fraud result when isFake
     * is true, otherwise a SUCCESS bundle with the IDs, timing, camera and optional audit ID.
     */
    protected open fun callPosRecognized(matchPersons: List<Person>){
        Log.d(TAG, "<<< callPosRecognized >>>")
        Log.d("DETEXTOR","<<< callPosRecognized >>>")
        recognizeTimer.addLap("Init Call Pos Recognize")

        var auditIdDeferred: Deferred<String?>? = null
        var auditId = ""


        // Stamps lastRecognized only when exactly one person matched.
        if (matchPersons.size == 1) {
            matchPersons[0].lastRecognized = System.currentTimeMillis()
        }
        val companiesIdsList = arrayListOf<String>()
        val companiesURLIdsList = arrayListOf<String>()
        matchPersons.forEach {
            // A person passes when lastTemporaryRegister is 0 or when
            // FaceRecognizer.isTemporaryRegisterValid accepts the externalId.
            if(it.lastTemporaryRegister == 0L || FaceRecognizer.isTemporaryRegisterValid(it.externalId!!, requireContext())){
                if(it.externalId != null && !companiesIdsList.contains(it.externalId)) {
                    companiesIdsList.add(it.externalId!!)
                    if(it.embeddingPath != null)
                        companiesURLIdsList.add(it.embeddingPath!!)
                    else
                        companiesURLIdsList.add("temporary")
                }
            }
        }

        // The embedding is dropped once the result is being built.
        embedding = null

        // Every candidate was filtered out, so this is handled like a failed match, with the same
        // double interval when calledFromActivity.
        if(companiesIdsList.size == 0){
            cameraImages.clear()
            try {
                val timeToRecognize = recognizeTimer.stop()
                Log.d("TIMER", recognizeTimer.toString())
                mAnalyticsLogger.logNotRecognized(
                    hashMapOf(
                        "recognition_time" to timeToRecognize.toString(),
                        "camera" to FileUtils.sharedPath!!,
                        "liveness" to settings.isLivenessEnabled!!.toString()
                    )
                )
            } catch (e: Exception) {
                Log.d("FLURRY_ERROR", "Erro ao montar hashMap $e")
            }

            setIntervalToNewRecognize()

            // Verifica se o fragmento está em um estado válido
            if (isFragmentDetached) {
                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                return
            }
            var item =
                FileUtils.buildResultBundle(
                    CODE.NOT_RECOGNIZED,
                    "not_recognized",
                    getString(R.string.not_recognized)
                )
            Log.d("EVENTMSGDEBUG", "Novo erro de reconhecimento enviado")
            if (calledFromActivity) {
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                setAdvice(getString(R.string.advice_not_recognized), 5)

                val timeInSeconds = ((System.currentTimeMillis() - startActivityTime) / 1000.0).toInt()

                if(settings.recognizeActivityTimeout != 0 && timeInSeconds > settings.recognizeActivityTimeout) {
                    // Verifica se o fragmento está em um estado válido
                    if (isFragmentDetached) {
                        Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                        return
                    }
                    item =
                        FileUtils.buildResultBundle(
                            CODE.NOT_RECOGNIZED,
                            "not_recognized",
                            getString(R.string.not_recognized_timeout)
                        )
                }
            }
            listener?.onError(item)

            if (calledFromActivity)
                setIntervalToNewRecognize(2)
        }
        else {
            // Only an activity host gets the on-screen greeting, which names the first matched
            // externalId.
            if (calledFromActivity) {
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                setRecognizedAdvice(getString(R.string.advice_recognized) + " " + matchPersons[0].externalId, 5)
            }

            Log.d("BRAROVIO", "Checando se vai criar o audit: $companiesIdsList")


            // An audit is created only when auditing is on and the first kept person is not
            // temporary. It runs on IO in parallel with the rest of this method, writes auditId
            // and also returns the ID through the Deferred.
            if(settings.isAuditEnabled!! && companiesIdsList.size >= 1 && companiesURLIdsList[0] != "temporary") {
                auditIdDeferred = GlobalScope.async(Dispatchers.IO) {
                    val audit = AuditCreateCoroutine(this@RecognizeFragment, matchPersons.toMutableList())()
                    auditId = audit ?: ""
                    audit
                }
            }


            if(isFake == true){
                recognizeTimer.stop()
                Log.d("TIMER", recognizeTimer.toString())
                // Lengthens or resets the block time from the repeated IDs before the block is
                // applied.
                verifyLivenessBlockTimeIncrement(companiesIdsList)
                // Waits up to 5 s for the audit so its ID can go into the fraud bundle. On
                // timeout, or with no audit, auditId stays empty.
                runBlocking { withTimeoutOrNull(5000L) { auditIdDeferred?.await() } }
                onFakeDetection(companiesIdsList, auditId)
                // informações para debug
                Log.d("BRAROVIO-RECO", "isBrightnessDifference >>> ${passiveLiveness.brightnessRejected}")
                Log.d("BRAROVIO-RECO", "${passiveLiveness.liveDetected}")
                checkLivenessToBlock()
                // The gate stays closed for the possibly lengthened livenessBlockTime.
                setIntervalToNewRecognize(livenessBlockTime)
            }
            else {
                recognizeTimer.addLap("Finish")
                val timeToRecognize = recognizeTimer.stop()
                Log.d("TIMER", recognizeTimer.toString())
                // A genuine match resets the escalation: the block time returns to its start and
                // the remembered IDs are forgotten.
                livenessBlockTime = initialLivenessBlockTime
                // Cleaning verifyLivenessBlockTimeIncrement vars
                lastsExternalIds.clear()
                // matchPersons[0].id!! throws on a null id, and the catch keeps that from stopping
                // the success result.
                try {
                    mAnalyticsLogger.logRecognized(
                        hashMapOf(
                            "recognized_id" to matchPersons[0].id!!,
                            "recognition_time" to FileUtils.roundedRatio(timeToRecognize, 500L).toString(),
                            "camera" to FileUtils.sharedPath!!,
                            "liveness" to settings.isLivenessEnabled!!.toString()
                        )
                    )
                } catch (e: Exception) {
                    Log.d("GRYFOLIB", "Gryfolytics - Erro ao enviar: $e")
                }

                setIntervalToNewRecognize()

                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                val item =
                    FileUtils.buildResultBundle(
                        CODE.SUCCESS,
                        "success",
                        getString(R.string.recognize_success)
                    )
                // external_ids and companies_ids are the parallel lists built above, so the same
                // index refers to the same person in both.
                item.putLong("recognize_time", timeToRecognize)
                item.putString("camera", FileUtils.sharedPath)
                item.putStringArrayList("external_ids", companiesIdsList)
                Log.d("RECOGNIZER", companiesIdsList.toString())
                item.putStringArrayList("companies_ids", companiesURLIdsList)
                // audit_id holds the audit's ID if the audit completes within 5 s, otherwise null.
                runBlocking {
                    item.putString("audit_id", withTimeoutOrNull(5000L) {
                        auditIdDeferred?.await()
                    })
                }
                Log.d("EVENTMSGDEBUG", "Novo reconhecimento enviado")
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                Log.d("BUNDLE", item.getString("audit_id").toString())
                val context = requireContext()
                // Realm is reopened on IO without waiting, so the listener may run before that
                // finishes.
                GlobalScope.launch(Dispatchers.IO) {
                    RealmManager.getInstance().openRealm(context)
                }
                listener?.onRecognized(item)
            }
        }
    }
    /**
     * Reports a low_quality_face failure with the issue texts as detectionIssues. When
     * calledFromActivity and past recognizeActivityTimeout, the bundle is replaced by
     * not_recognized_timeout, which carries no detectionIssues, and an interval is armed.
     */
    private fun onBadDetection(detectionIssues: ArrayList<String>){
        // Verifica se o fragmento está em um estado válido
        if (isFragmentDetached) {
            Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
            return
        }
        var item = FileUtils.buildResultBundle(CODE.NOT_RECOGNIZED, "not_recognized", getString(R.string.low_quality_face))
        item.putStringArrayList("detectionIssues", detectionIssues)
        if(calledFromActivity) {
            val timeInSeconds = ((System.currentTimeMillis() - startActivityTime) / 1000.0).toInt()
            if (settings.recognizeActivityTimeout != 0 && timeInSeconds > settings.recognizeActivityTimeout) {
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                item =
                    FileUtils.buildResultBundle(
                        CODE.NOT_RECOGNIZED,
                        "not_recognized",
                        getString(R.string.not_recognized_timeout)
                    )
                setIntervalToNewRecognize()
            }
        }
        listener?.onError(item)
    }
    /**
     * Reports FRAUD_EVIDENCE with the matched external IDs and the audit ID. When
     * calledFromActivity and past recognizeActivityTimeout, it is sent as not_recognized_timeout
     * instead, without the IDs, and an interval is armed.
     */
    private fun onFakeDetection(externalIds: ArrayList<String>, auditId: String){
        // Verifica se o fragmento está em um estado válido
        if (isFragmentDetached) {
            Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
            return
        }
        var item = FileUtils.buildResultBundle(CODE.FRAUD_EVIDENCE, "fraud_evidence", getString(R.string.fraud_evidence))
        item.putStringArrayList("external_ids", externalIds)
        item.putString("audit_id", auditId)
        Log.d("EVENTMSGDEBUG", "Novo erro de reconhecimento enviado")
        if(calledFromActivity) {
            val timeInSeconds = ((System.currentTimeMillis() - startActivityTime) / 1000.0).toInt()
            if (settings.recognizeActivityTimeout != 0 && timeInSeconds > settings.recognizeActivityTimeout) {
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                item =
                    FileUtils.buildResultBundle(
                        CODE.NOT_RECOGNIZED,
                        "not_recognized",
                        getString(R.string.not_recognized_timeout)
                    )
                setIntervalToNewRecognize()
            }
        }
        listener?.onError(item)
    }
    /**
     * Works like onFakeDetection but uses fraud_type as the message text.
     */
    private fun onFakeDetectionDebug(externalIds: ArrayList<String>, auditId: String, fraud_type: String){
        // Verifica se o fragmento está em um estado válido
        if (isFragmentDetached) {
            Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
            return
        }
        var item = FileUtils.buildResultBundle(CODE.FRAUD_EVIDENCE, "fraud_evidence", fraud_type)
        item.putStringArrayList("external_ids", externalIds)
        item.putString("audit_id", auditId)
        Log.d("EVENTMSGDEBUG", "Novo erro de reconhecimento enviado")
        if(calledFromActivity) {
            val timeInSeconds = ((System.currentTimeMillis() - startActivityTime) / 1000.0).toInt()
            if (settings.recognizeActivityTimeout != 0 && timeInSeconds > settings.recognizeActivityTimeout) {
                // Verifica se o fragmento está em um estado válido
                if (isFragmentDetached) {
                    Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                    return
                }
                item =
                    FileUtils.buildResultBundle(
                        CODE.NOT_RECOGNIZED,
                        "not_recognized",
                        getString(R.string.not_recognized_timeout)
                    )
                setIntervalToNewRecognize()
            }
        }
        listener?.onError(item)
    }
    /**
     * Reopens the quality gate and recomputes the crop limits and mask size, so changes to the
     * settings or to lensFacing apply from the next frame.
     */
    override fun updateVariables() {
        correctPosition = false
        updateMaskHelpSize(updateMinAndMaxWidths())
    }


    object WIDTH_LIMITS
    /**
     * Picks the crop width limits and mask size from the liveness setting and lensFacing. Liveness
     * with the front lens: min faceMinSize, max 0.55, mask 0.55. Liveness with another lens: min
     * faceMinSize - 0.1 but at least 0.01, max 0.5, mask 0.35; faceMinSize 0.05 gives 0.01.
     * Without liveness: min faceMinSize, max 0.8, mask 0.4. Returns (min, max).
     */
    fun updateMinAndMaxWidths(): Pair<Float, Float> {
        if (settings.isLivenessEnabled == true) {
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                minWidthOfCrop = settings.faceMinSize
                maxWidthOfCrop = 0.55f
                maskSizePercent = 0.55f
            } else {
                minWidthOfCrop = max(settings.faceMinSize - 0.1f, 0.01f)
                maxWidthOfCrop = 0.5f
                maskSizePercent = 0.35f
            }
        } else {
            minWidthOfCrop = settings.faceMinSize
            maxWidthOfCrop = 0.8f
            maskSizePercent = 0.4f
        }

        return minWidthOfCrop to maxWidthOfCrop
    }

    /**
     * Scales the help mask by maskSizePercent and sizes the flash overlay from
     * settings.frontFlashScaleXY, read as "w-h". The first and last parts of the split are used,
     * so "2" alone gives 2 for both. If either value is outside 0.5 to 3.5, both fall back to 1.5;
     * "4-1" becomes 1.5 and 1.5. isEllipseFrontFlash adds 2 to each, so "2-1" ends up 4 by 3. A
     * non-numeric part makes toFloat throw NumberFormatException.
     */
    fun updateMaskHelpSize(widthLimits: Pair<Float, Float>) {

        maskHelp.scaleX = maskSizePercent * initialScaleOfMask
        maskHelp.scaleY = maskSizePercent * initialScaleOfMask

        var w = settings.frontFlashScaleXY!!.split('-').firstOrNull()!!.toFloat()
        var h = settings.frontFlashScaleXY!!.split('-').lastOrNull()!!.toFloat()
        if (!(0.5f <= w && w <= 3.5f) || !(0.5f <= h && h <= 3.5f)) {
            w = 1.5f
            h = 1.5f
        }

        val ellipseExtraScale = if(settings.isEllipseFrontFlash!!) 2f else 0f

        frontFlash.scaleX = w + ellipseExtraScale
        frontFlash.scaleY = h + ellipseExtraScale

        maskHelp.requestLayout()
        frontFlash.requestLayout()
    }

    /**
     * Called on view creation and on every frame, so a change to isWhiteLabel applies without
     * recreating the view.
     */
    fun showOrHideBrarovioWhiteLabel() {
        if(settings.isWhiteLabel!!)
            showBrarovioWhiteLabel()
        else
            hideBrarovioWhiteLabel()
    }

    /**
     * Callback for the host. onRecognized receives only the SUCCESS bundle. Every other outcome
     * arrives through onError: IA, authentication, registration, quality, not-recognised and fraud
     * results.
     */
    interface Listener {
        fun onRecognized(items: Bundle)

        fun onError(items: Bundle)
    }

    override fun isRegisterActivity(): Boolean = false

    override fun onSavedImage(file: File?, exception: Exception?) {}

    /**
     * While paused, processImage skips analysis but still calls processed; resumeRecognition
     * undoes it.
     */
    fun pauseRecognition() {
        isRecognitionPaused = true
    }


    /**
     * Runs the embedder on both crops and returns the Euclidean distance between the results; a
     * null embedding makes the !! throw.
     */
    fun compareDistanceBetweenCrops(crop1 : Bitmap, crop2 : Bitmap) : Double{
        val embedding1 = embedderStrategy.embedder.extractFeatures(crop1)
        val embedding2 = embedderStrategy.embedder.extractFeatures(crop2)
        return calculateDistance(embedding1!!, embedding2!!)
    }

    fun resumeRecognition() {
        isRecognitionPaused = false
    }

    /**
     * Number of over-threshold crop frames tolerated before fraud: 10 by default, 5 in task mode.
     */
    private var differenceFacesTolerance = 10
    private var isRecognitionPaused = false

    /**
     * Close repeats of lastFakeEmbedding allowed before the comparison state is reset;
     * initRecognizeVars lowers it to 1 for single-frame liveness.
     */
    private var maxLastFakeCounter = 3


    /**
     * Euclidean distance over array1's length; array2 must be at least as long or indexing throws.
     * Example: [0, 0] and [3, 4] give sqrt(9 + 16) = 5.
     */
    fun calculateDistance(array1: DoubleArray, array2: DoubleArray): Double {
        var sum = 0.0
        for (i in array1.indices) {
            sum += (array1[i] - array2[i]).pow(2.0)
        }
        return sqrt(sum)
    }

    /**
     * Adds livenessBlockTimeIncrement once for each ID that also appeared in the previous fraud
     * result. When no ID repeats, including for an empty list, it resets to
     * initialLivenessBlockTime. Example with initial 10 and increment 5, starting at 10: [a] after
     * [a] gives 15, [a] again gives 20, then [b] returns to 10. The list is then kept by reference
     * as the new previous set.
     */
    fun verifyLivenessBlockTimeIncrement(externalIds: ArrayList<String>){
        var allDifferent = true
        externalIds.forEach{
            if(lastsExternalIds.contains(it)){
                allDifferent = false
                livenessBlockTime = livenessBlockTime + livenessBlockTimeIncrement
            }
        }
        if(allDifferent)
            livenessBlockTime = initialLivenessBlockTime
        lastsExternalIds = externalIds
    }

    /**
     * Keeps the accelerometer's y-axis reading, which Android reports in m/s², truncated to Int.
     * It is read only while liveness is enabled, which is also the only case that registers the
     * sensor. A null event throws.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (settings.isLivenessEnabled == true) {
            cellphoneAngle = event!!.values[1].toInt()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if(settings.isLivenessEnabled == true){

        }
    }


    override fun onViewCreated(view : View, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)
        mAuditRepository = AuditManager.getInstance(view.context)
        mPersonRepository = PersonRepository.getInstance(view.context)

        // The repositories are fetched first because the model branch of initRecognizeVars reads
        // mPersonRepository.
        initRecognizeVars(view.context)

        cameraImages.clear()
        totalRecognized = settings.totalRecognized

        showOrHideBrarovioWhiteLabel()

        // Records the window's current brightness as the original, then sets 0.5.
        adjustScreenBrightness(requireContext(), 0.5F, true)

        if(settings.isLivenessEnabled == true) {
            this.sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
            this.sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            // Unregistering first keeps a recreated view from leaving a second registration of
            // this listener.
            this.sensorManager!!.unregisterListener(this, sensor)
            this.sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /**
     * After the base class tears down the view, this stops the sensor and blocks further frame
     * work through detectorMemoryReleased. If the fragment is still attached, it then releases the
     * detector and restores the original brightness.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if(settings.isLivenessEnabled == true)
            sensorManager!!.unregisterListener(this, sensor)
        detectorMemoryReleased = true
        // Verifica se o fragmento está em um estado válido
        if (isFragmentDetached) {
            Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
            return
        }
        if (checkContextIsValid()) {
            FaceRecognizer.getDetector(requireContext(), true).release()
            adjustScreenBrightness(requireContext(), originalScreenBrightness, false)
        }
    }
}
