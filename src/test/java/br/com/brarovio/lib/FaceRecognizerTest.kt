/*
 * Saves persons through PersonRepository, builds FaceIndex's tree and checks which persons
 * FaceRecognizer matches by distance. It also covers the Face library's lock between detect and
 * landmark2d, bytes that cannot be registered, and the list of registered faces. setUp initialises
 * RealmManager and empties it, so each test starts with no persons. The tree has to be built after
 * saving for recognition to see those persons.
 */
package br.com.brarovio.lib

import app.audit.PersonRepository
import app.audit.RealmManager
import app.face.FaceIndex
import com.mimetro.AndroidConfig
import com.mimetro.KitCore
import com.mimetro.face.Face
import model.JsonPersonsResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Matching a face against the persons saved through PersonRepository (FaceIndex), and the list. */
@RunWith(RobolectricTestRunner::class)
class FaceRecognizerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var repository: PersonRepository

    @Before
    fun setUp() {
        RealmManager.getInstance().init(context)
        // clearAll must succeed, or persons from earlier tests would stay in the store.
        assertTrue(RealmManager.getInstance().clearAll())
        repository = PersonRepository.getInstance(context)
    }

    /**
     * A 512-value vector with 1.0 at index i and extra at the next index, wrapping from 511 to 0.
     * Two such vectors on different axes, each with extra 0, lie sqrt(2) apart.
     */
    private fun axis(i: Int, extra: Double = 0.0) = DoubleArray(512) { if (it == i) 1.0 else 0.0 }.also { it[(i + 1) % 512] = extra }

    @Test
    fun nearestPersonWithinTheThresholdAndNoMatchBeyondIt() {
        repository.createOrUpdatePerson(externalId = "ana", embeddings = listOf(axis(500)))
        repository.createOrUpdatePerson(externalId = "bruno", embeddings = listOf(axis(505)))
        FaceIndex.getInstance(context).buildKdtree()
        val recognizer = FaceRecognizer(context)

        // 0.3 from ana's embedding, 1.45 from bruno's: only ana is under the default 0.85
        assertEquals(listOf("ana"), recognizer.findNearestPersons(axis(500, 0.3)).map { it.externalId })
        // sqrt(2) from both
        assertTrue(recognizer.findNearestPersons(axis(510)).isEmpty())
    }

    @Test
    fun landmarksWaitForADetectInProgress() {
        KitCore.init(context, AndroidConfig.create().openFunc(AndroidConfig.Func.Detect).openFunc(AndroidConfig.Func.Landmark).setInputImageSize(64, 64))
        // A blank 64x64 RGBA buffer, the input size given to KitCore above.
        val detected = Face.detect(ByteArray(64 * 64 * 4))
        val reader = Thread { detected.landmark2d() }
        // a detect holds the Face class until it has replaced the results that landmark2d reads
        synchronized(Face::class.java) {
            reader.start()
            reader.join(500)
            // The reader is still running after 500 ms, because landmark2d waits on the Face class
            // monitor held here.
            assertTrue(reader.isAlive)
        }
        // Returns once the lock is released; if landmark2d never returned, the test would hang
        // here.
        reader.join()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bytesThatAreNoImageAreAnsweredAsAnUnexpectedError() {
        val codes = ArrayList<Int>()
        // For bytes that do not decode as an image, the callback fires once, with 115.
        FaceRecognizer(context).registerFromBytes("no image".toByteArray(), "davi", true) { codes.add(it.code) }
        assertEquals(listOf(115), codes)
    }

    @Test
    fun listRegisteredFacesAnswersTheExternalIds() {
        repository.createOrUpdatePerson(externalId = "carla", embeddings = listOf(axis(300)))
        var answer: JsonPersonsResponse? = null
        // The callback has run by the time the call returns, so answer is already set.
        FaceRecognizer(context).listRegisteredFaces { answer = it }
        assertEquals(100, answer!!.code)
        assertEquals("[\"carla\"]", answer!!.persons.toString())
    }
}
