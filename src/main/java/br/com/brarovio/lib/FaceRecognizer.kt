/*
 * Registers people from an image and finds faces already stored that match a new one. A
 * registration first asks checkTemporaryRegister whether a temporary registration is still inside
 * its window. It then decodes the image and runs detectAndRecognize, which resizes it, detects the
 * face, checks quality and extracts an embedding. findNearestPersons searches the shared FaceIndex
 * k-d tree for that embedding; only when nothing is close enough is the person stored and the tree
 * rebuilt. Database lookups run on IO coroutines while the caller waits on a CountDownLatch, and
 * every result reaches the caller through a callback before the method returns. One FaceDetector
 * is kept in the companion object and shared by every instance.
 */
package br.com.brarovio.lib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import app.audit.PersonRepository
import app.audit.RealmManager
import app.face.EmbedderStrategy
import app.face.FaceDetector
import app.face.FaceIndex
import app.imaging.ImageUtils
import app.util.FaceImageUtils
import app.util.FileUtils
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import model.JsonPersonResponse
import model.JsonPersonsResponse
import model.Person
import model.Settings
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every database, detector and embedder call runs on the thread that calls a method here, apart
 * from the IO lookups, which that thread waits for.
 */
class FaceRecognizer(private val context: Context) {
    private val database = PersonRepository.getInstance(context)
    /**
     * If selectEmbedder throws in init this stays unset, and any later read of it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var embedderStrategy: EmbedderStrategy
    private val realmManager = RealmManager.getInstance()
    /**
     * Assigned only by findNearestPersons, from the FaceIndex singleton.
     */
    private var faceIndex: FaceIndex? = null

    init {
        try {
            embedderStrategy = EmbedderStrategy.selectEmbedder(context = context)
        } catch (e: Exception) {
            // The failure is only logged, so the constructor still returns an instance.
            Log.e("FACEKIT-E", e.localizedMessage, e)
        }
    }

    /**
     * The companion object is a single holder, so every FaceRecognizer in the process uses the
     * same detector.
     */
    companion object DetectorHolder {
        /**
         * The first call creates the detector. Later calls reinitialise it only when it was
         * released and forceCreate is false. With forceCreate true a released detector is returned
         * as it is. A failed reinit is logged, and the released detector is still returned.
         */
        fun getDetector(context: Context, forceCreate: Boolean = false): FaceDetector {
            if ((detector == null)) {
                detector = FaceDetector(context = context)
            } else {
                if(detector!!.isReleased && !forceCreate) {
                    try {
                        detector!!.reinit()
                    } catch (e: Exception) {
                        Log.d("FACEKIT-DEBUG-DETECTOR", "Erro no restart detector memory")
                    }
                }
            }
            return detector!!
        }

        private var detector: FaceDetector? = null

        @Throws(InterruptedException::class)
        fun isTemporaryRegisterValid(externalId: String, context: Context): Boolean {
            val maxTemporaryRegisterInDays = Settings(context = context).temporaryRegisterDays
            var result = true
            val latch = CountDownLatch(1)
            CoroutineScope(Dispatchers.IO).launch {
                val database = PersonRepository.getInstance(context = context)
                val person = database.getPersonByExternalId(externalId = externalId)
                if (person != null) {
                    val currentTimeMillis = System.currentTimeMillis()
                    // A permanent registration stores 0 here, so diff is the whole epoch time and
                    // always exceeds any window of a few days.
                    val diff = currentTimeMillis - person.lastTemporaryRegister
                    val minutes =
                        TimeUnit.MILLISECONDS.toMinutes(diff)
                            .toFloat()
                    Log.d(
                        "FACEKIT-REGISTER-SERVICE",
                        "Passaram $minutes minutos de ${maxTemporaryRegisterInDays!! * 1440} minutos "
                    )
                    if (minutes > (maxTemporaryRegisterInDays!! * 1440)) { // 1 día
                        result = false
                    }
                }

                latch.countDown()
            }
            // Blocks the calling thread until the coroutine counts down, so result is read only
            // after the lookup has written it.
            latch.await()
            return result
        }
    }

    fun warmUp(context: Context) {
        // getDetector may already have reinitialised a released detector, and reinit is then
        // called on it again.
        DetectorHolder.getDetector(context = context).reinit()
    }

    fun restart(context: Context) {
        Log.d("DEBUG-DETECTOR", "Dentro do release")
        // forceCreate skips the reinit in getDetector, so release runs on the current detector.
        // The next plain getDetector call reinitialises it.
        DetectorHolder.getDetector(context = context, forceCreate = true).release()
    }

    /**
     * Returns (result, lastTemporaryRegister, personId); result is true when no person exists or
     * when the window has passed. It is the reverse sense of isTemporaryRegisterValid. With 1 day
     * and 600 elapsed minutes, 600 <= 1440 gives false. An unknown externalId gives (true, 0,
     * null).
     */
    fun checkTemporaryRegister(externalId: String): Triple<Boolean, Long, String?> {
        var result = true
        val maxTemporaryRegisterInDays = Settings(context = context).temporaryRegisterDays
        val latch = CountDownLatch(1)
        var lastTemporaryRegister: Long = 0L
        var personId: String? = null
        CoroutineScope(Dispatchers.IO).launch {
            val person = database.getPersonByExternalId(externalId = externalId)
            if(person != null) {
                // The id goes back to the register methods, which pass it to createOrUpdatePerson
                // so an existing person is updated in place.
                personId = person.id.toString()
                lastTemporaryRegister = person.lastTemporaryRegister
                val currentTimeMillis = System.currentTimeMillis()
                val diff = currentTimeMillis - person.lastTemporaryRegister
                val minutes =
                    TimeUnit.MILLISECONDS.toMinutes(diff)
                        .toFloat()

                Log.d(
                    "FACEKIT-REGISTER-SERVICE",
                    "Passaram $minutes minutos de ${maxTemporaryRegisterInDays!! * 1440} minutos"
                )
                if (minutes <= (maxTemporaryRegisterInDays!! * 1440)) { // 1 día
                    result = false
                }
            }

            latch.countDown()
        }
        latch.await()
        return Triple(result, lastTemporaryRegister, personId)
    }

    /**
     * Answers through the callback with a JSON array holding each stored person's externalId, or
     * with an error code when a Realm transaction is open.
     */
    fun listRegisteredFaces(response: (JsonPersonsResponse) -> Unit) {
        val jsonRegisteredFaces: JsonPersonsResponse
        val registeredFaces = JSONArray()
        // Lists persons only outside an attendance transaction
        if(!realmManager.isInTransaction()) {
            val persons = database.getAllPersons()
            persons.forEach { person ->
                registeredFaces.put(person.externalId)
            }
            jsonRegisteredFaces = JsonPersonsResponse(
                CODE.SUCCESS,
                "success",
                null,
                persons = registeredFaces
            )
        } else {
            // persons is null, not an empty array, so callers can tell this case apart from an
            // empty database.
            jsonRegisteredFaces = JsonPersonsResponse(
                CODE.ALREADY_IN_TRANSACTION,
                "already_in_transaction",
                context.getString(R.string.already_in_transaction),
                persons = null
            )
        }
        response(jsonRegisteredFaces)
    }

    /**
     * The callback receives the stored person on success, or an error key with the eyeglasses flag
     * and a quality or duplicate message in the last slot.
     */
    fun registerFromFile(file: File, externalId: String, isTemporary: Boolean, response: (person: Person?, error: String?, isWearingEyeGlasses: Boolean, faceQualityError: String?) -> Unit) {
        // Zero marks a permanent registration; checkTemporaryRegister and isTemporaryRegisterValid
        // both treat it as long expired.
        val timestamp = if(isTemporary) System.currentTimeMillis() else 0L

        // The lookup runs even for permanent registrations, because its personId is passed to
        // createOrUpdatePerson as its id.
        val (isTemporaryRegisterValid, lastTemporaryRegister, personId) = checkTemporaryRegister(externalId)
        // A temporary request is refused while the previous temporary registration is still inside
        // its window. A stored timestamp of 0 is reported as a person who was registered
        // permanently.
        if(isTemporary && !isTemporaryRegisterValid) {
            if(lastTemporaryRegister == 0L) {
                response(
                    null,
                    "non_temporary_person",
                    false,
                    null
                )
                return
            } else {
                response(
                    null,
                    "temporary_register_not_expired",
                    false,
                    null
                )
                return
            }
        }
        try {
            // decodeFile returns null when the file cannot be decoded as an image, and
            // requireNotNull turns that into the IllegalArgumentException handled below.
            val bitmap = requireNotNull(BitmapFactory.decodeFile(file.absolutePath))
            // detectAndRecognize calls this lambda synchronously, so response has run by the time
            // registerFromFile returns.
            detectAndRecognizeTemporary(bitmap) { embedding, isWearingEyeGlasses, faceQualityError ->
                if (faceQualityError == null) {
                    if(!isWearingEyeGlasses) {
                        if (embedding != null) {
                            // The decoded bitmap is not needed once the embedding exists.
                            bitmap.recycle()
                            val embeddingsList = listOf(embedding)
                            // Blocks until the k-d tree search finishes.
                            val nearestPersons = findNearestPersons(embedding = embedding)
                            // Any neighbour under the embedder threshold counts as the same face,
                            // so no new person is stored. The first match's externalId is reported
                            // in the message slot.
                            if(nearestPersons.count() > 0) {
                                Log.d("FACEKIT", "$nearestPersons")
                                response(
                                    null,
                                    "nearest_person_found",
                                    isWearingEyeGlasses,
                                    "Já existe uma pessoa com este rosto: ${nearestPersons[0].externalId}"
                                )
                            } else {
                                // personId is null for a new externalId; otherwise the existing
                                // record is overwritten with this single embedding and photo path.
                                val person = database.createOrUpdatePerson(
                                    id = personId,
                                    externalId = externalId,
                                    embeddings = embeddingsList,
                                    photoUri = file.absolutePath,
                                    lastTemporaryRegister = timestamp
                                )

                                // The tree is rebuilt from the stored data so the next
                                // findNearestPersons call can match the embedding just saved.
                                FaceIndex.getInstance(context).clearKdtree()
                                FaceIndex.getInstance(context).buildKdtree()
                                response(
                                    person,
                                    null,
                                    isWearingEyeGlasses,
                                    null
                                )
                            }
                        } else {
                            // No embedding and no quality error leaves both person and error null,
                            // the same as the eyeglasses branch below.
                            response(
                                null,
                                null,
                                isWearingEyeGlasses,
                                null
                            )
                        }
                    } else {
                        response(
                            null,
                            null,
                            isWearingEyeGlasses,
                            null
                        )
                    }
                } else {
                    response(
                        null,
                        "bad_quality_register_image",
                        isWearingEyeGlasses,
                        faceQualityError
                    )
                }
            }
        } catch (e: IllegalArgumentException) {
            // On a decode failure the error is logged and response is not called.
            Log.e("FACEKIT", e.localizedMessage, e)
        }
    }

    /**
     * Same flow as registerFromFile, but the answer is a JsonPersonResponse with a CODE value and
     * a localized message, and no photo path is stored.
     */
    fun registerFromBytes(byteArray: ByteArray, externalId: String, isTemporary: Boolean, response: (JsonPersonResponse) -> Unit) {
        // Set by either catch block; the unexpected_error response is sent after the try, once the
        // synchronous callback has finished.
        var unexpectedError = false
        val timestamp = if(isTemporary) System.currentTimeMillis() else 0L

        val (isTemporaryRegisterValid, lastTemporaryRegister, personId) = checkTemporaryRegister(externalId)
        if(isTemporary && !isTemporaryRegisterValid) {
            if(lastTemporaryRegister == 0L) {
                response(
                    JsonPersonResponse(
                        CODE.NON_TEMPORARY_PERSON,
                        "non_temporary_person",
                        context.getString(R.string.non_temporary_person)
                    )
                )
                return
            } else {
                response(
                    JsonPersonResponse(
                        CODE.TEMPORARY_REGISTER_NOT_EXPIRED,
                        "temporary_register_not_expired",
                        context.getString(R.string.temporary_register_not_expired)
                    )
                )
                return
            }
        }
        try {
            // decodeByteArray returns null for bytes it cannot decode, which the
            // IllegalArgumentException handler below answers as unexpected_error.
            val bitmap = requireNotNull(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size))
            detectAndRecognizeTemporary(bitmap) { embedding, isWearingEyeGlasses, faceQualityError ->
                try {
                    if (faceQualityError == null) {
                        if (!isWearingEyeGlasses) {
                            if (embedding != null) {
                                bitmap.recycle()
                                val embeddingsList = listOf(embedding)
                                val nearestPersons = findNearestPersons(embedding = embedding)
                                if(nearestPersons.count() > 0) {
                                    response(
                                        JsonPersonResponse(
                                            CODE.NEAREST_PERSON_FOUND,
                                            "nearest_person_found",
                                            "Já existe uma pessoa com este rosto: ${nearestPersons[0].externalId}",
                                            person = null
                                        )
                                    )
                                } else {
                                    val person = database.createOrUpdatePerson(
                                        id = personId,
                                        externalId = externalId,
                                        embeddings = embeddingsList,
                                        lastTemporaryRegister = timestamp
                                    )

                                    FaceIndex.getInstance(context).clearKdtree()
                                    FaceIndex.getInstance(context).buildKdtree()

                                    response(
                                        JsonPersonResponse(
                                            CODE.SUCCESS,
                                            "success",
                                            message = null,
                                            person = person.toJson()
                                        )
                                    )
                                }
                            } else {
                                // The externalId is echoed back so the caller can tell which
                                // request failed.
                                response(
                                    JsonPersonResponse(
                                        CODE.FACE_NOT_DETECTED,
                                        "face_not_detected",
                                        context.getString(R.string.face_not_detected),
                                        null,
                                        externalId
                                    )
                                )
                            }
                        } else {
                            response(
                                JsonPersonResponse(
                                    CODE.EYE_GLASSES_DETECTED,
                                    "eye_glasses_detected",
                                    context.getString(R.string.eye_glasses_detected),
                                    null,
                                    externalId = externalId
                                )
                            )
                        }
                    } else {
                        response(
                            JsonPersonResponse(
                                CODE.BAD_QUALITY_REGISTER_IMAGE,
                                "bad_quality_register_image",
                                message = context.getString(R.string.bad_quality_register_images),
                                advice = faceQualityError
                            )
                        )
                    }
                } catch(e: JSONException) {
                    Log.e("FACEKIT", e.localizedMessage, e)
                    unexpectedError = true
                }
            }
        } catch (e: IllegalArgumentException) {
            Log.e("FACEKIT", e.localizedMessage, e)
            unexpectedError = true
        }
        // When a JSONException comes from the success branch, the person is already saved, and the
        // caller receives unexpected_error instead of success.
        if(unexpectedError) {
            response(
                JsonPersonResponse(
                    CODE.UNEXPECTED_ERROR,
                    "unexpected_error",
                    message = context.getString(R.string.unexpected_error),
                    person = null,
                    externalId = externalId
                )
            )
        }
    }

    /**
     * Passes (embedding, isWearingEyeGlasses, faceQualityError) to onRecognized exactly once on
     * every path, whether or not an exception is thrown. An embedding is produced only when a face
     * is found, the quality check passes and no eyeglasses are reported.
     */
    fun detectAndRecognize(
        imageOk: Bitmap,
        onRecognized: (DoubleArray?, Boolean, String?) -> Unit,
        tryEyeGlassCheck: Boolean
    ) {
        Log.d("Facekitbug - decAndRec img", "${imageOk.toString()}")
        val appSettings = Settings(context)
        val faceQualityChecker = FaceQualityChecker(context)
        val cropSize = appSettings.cropSize
        try {
            // An immutable copy of the input; it is recycled when an embedding is produced or no
            // face is found.
            val bitmap = imageOk.copy(imageOk.config, false)
            // Detection, cropping, landmarks and alignment all work in the coordinates of this
            // image, bounded by 512 by 512. The second returned value is not used.
            val (imageResized, _) = ImageUtils.shared.fitBitmap(
                imageOk,
                512,
                512,
                true
            )

            val detector = DetectorHolder.getDetector(context)

            // Declared var so the eyeglasses flag can be overridden just below.
            var (faceRect, faceLandmarkInfo, isWearingEyeGlasses) = detector.detectFaceInfo(
                imageResized
            )
            // With false, an eyeglasses result from the detector is ignored.
            // detectAndRecognizeTemporary always passes false.
            if(!tryEyeGlassCheck) {
                isWearingEyeGlasses = false
            }

            Log.d("FACEKIT-DETECT", "enableEyeGlassCheck: $tryEyeGlassCheck")
            // Without a face rectangle and landmarks no face was found
            if (faceRect != null && faceLandmarkInfo != null) {
                val cropBitmap = FaceImageUtils.cropBitmap(
                    imageResized,
                    faceRect
                )

                // The same eye region feeds both the quality check and, for the v3 embedder, face
                // alignment.
                val eyeRegion = DetectorHolder.getDetector(context).getEyeRegion(faceLandmarkInfo)
                val faceQualityError = faceQualityChecker.analyzeFace(
                    faceRect, imageResized, faceLandmarkInfo,
                    eyeRegion
                )
                val requestId = UUID.randomUUID().toString()
                if(faceQualityError == null) {
                    if(!isWearingEyeGlasses) {
                        val start = SystemClock.elapsedRealtime().toFloat()
                        val inferenceTime = SystemClock.elapsedRealtime() - start
                        Log.d("FACEKIT", "Embedder time: $inferenceTime")
                        try {
                            // Only the "v3" embedder works on an aligned face
                            val cropBitmap = if(embedderStrategy.embedder.inputName == "v3") {
                                FaceImageUtils.alignFace(imageResized, eyeRegion!!, faceRect)
                            } else {
                                cropBitmap
                            }
                            val embedding = embedderStrategy.embedder.extractFeatures(cropBitmap!!)
                            // Both bitmaps are recycled only after a successful extraction; the
                            // error branches leave them alone.
                            imageResized.recycle()
                            bitmap.recycle()
                            onRecognized(
                                embedding,
                                isWearingEyeGlasses,
                                null
                            )
                        } catch (e: Exception) {
                            Log.e("FACEKIT", e.localizedMessage, e)
                            // Any embedder failure, including a missing eye region for alignment,
                            // is reported as no embedding and no quality error.
                            onRecognized(null, isWearingEyeGlasses, null)
                        }
                    } else {
                        onRecognized(null, isWearingEyeGlasses, null)
                    }
                } else {
                    // The quality message goes back unchanged; register callers pass it on as
                    // advice.
                    onRecognized(null, isWearingEyeGlasses, faceQualityError)
                }
            }
            else {
                // No face: the callback receives a null embedding and a null quality error, which
                // the register methods treat as face not detected.
                imageResized.recycle()

                bitmap.recycle()
                onRecognized(null, isWearingEyeGlasses, null)
                Log.d("FACEKIT-DETECT", "Nenhuma face foi encontrada!")
            }
        } catch(e: Exception) {
            // Exceptions outside the inner try, such as a failed resize or detection, get no
            // embedding, as the embedder's own failures do.
            Log.e("FACEKIT-E", e.localizedMessage, e)
            // The eyeglasses flag is reported as false here, whatever the detector returned.
            onRecognized(null, false, null)
        }
    }

    /**
     * Runs detectAndRecognize with the eyeglasses check turned off; both register methods use it.
     */
    fun detectAndRecognizeTemporary(
        imageOk: Bitmap,
        onRecognized: (DoubleArray?, Boolean, String?) -> Unit
    ) {
        Log.d("Facekitbug - detectAndRecognizeTemporaryRegister img", "${imageOk.toString()}")

        detectAndRecognize(imageOk, onRecognized, false)
    }

    /**
     * Returns the stored persons, among the two nearest neighbours at most, whose distance is
     * below the embedder threshold. The result is empty when nothing is cached or nothing is
     * close. The caller waits on the latch for the IO search.
     */
    fun findNearestPersons(embedding: DoubleArray): ArrayList<Person> {
        val latch = CountDownLatch(1)
        var persons = arrayListOf<Person>()
        faceIndex = FaceIndex.getInstance(context)

        CoroutineScope(Dispatchers.IO).launch {
            // The neighbour count is taken from the repository's cached embedding count, not from
            // the tree.
            val cachedSize = database.countCachedEmbeddings()
            var distances = hashMapOf<String?, Double>()
            val THRESHOLD = embedderStrategy.embedder.threshold

            if (cachedSize != 0) {
                // At most two neighbours are asked for. With one cached embedding k is 1, and only
                // the single-result branch below can match.
                val k = min(2, cachedSize)
                val results = faceIndex!!.kdTree?.knn(embedding, k)!!
                val foundedPersons = arrayOfNulls<Person>(results.size)
                val foundedPersonsList = ArrayList<Person>()
                distances.clear()
                // Neighbours are mapped back to persons by comparing array contents, because
                // DoubleArray map keys compare by identity and a direct lookup would miss them.
                if (results.size >= 2 && (results[0].distance < THRESHOLD || results[1].distance < THRESHOLD)) {
                    // The slot index advances only for neighbors matched to a stored person
                    var index = 0
                    results.forEach { result ->
                        Log.d("FACEKIT", "personsFound >>> " + result.distance)
                        for (key in faceIndex!!.embeddingToPerson!!.keys) {
                            if (result.key.contentEquals(key)) {
                                foundedPersons[index] = faceIndex!!.embeddingToPerson!![key]!!
                                // Only neighbours under the threshold are returned. With threshold
                                // 0.8 and distances 0.5 and 0.9, only the first person is kept.
                                if (result.distance < THRESHOLD) {
                                    foundedPersonsList.add(foundedPersons[index]!!)
                                    distances[foundedPersons[index]!!.externalId] = result.distance
                                }
                                index++
                                break
                            }
                        }
                    }

                    if (foundedPersonsList.size > 0) {
                        persons = foundedPersonsList
                        // The matches also replace the contents of the shared FileUtils.items
                        // list.
                        FileUtils.items.clear()
                        FileUtils.items.addAll(persons)
                    }
                }
                // A single neighbour is accepted only under the threshold; FileUtils.items is not
                // updated on this path.
                if (results.size == 1 && results[0].distance < THRESHOLD) {
                    for (key in faceIndex!!.embeddingToPerson!!.keys)
                        if (results[0].key.contentEquals(key)) {
                            distances.clear()
                            distances[faceIndex!!.embeddingToPerson!![key]!!.externalId] = results[0].distance
                            persons.clear()
                            persons.add(faceIndex!!.embeddingToPerson!![key]!!)
                    }
                }
            }

            // Releases the caller blocked on latch.await below.
            latch.countDown()
        }
        latch.await()
        return persons
    }
}
