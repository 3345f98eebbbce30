/*
 * Runs RecognizeFragment and RecognizeActivity under Robolectric with no model installed, and
 * checks what each reports when the model gate stops it. openFragment sets the fragment's Listener
 * before adding the fragment, so the reports it makes while starting land in errors in order.
 * Probe and Frame reach code the gate keeps frames from: the step after recognition, and the
 * analyzer's handling of a camera frame that refuses reads once closed. The flash, LandmarksView
 * and fraud-audit tests set their state directly instead.
 */
package br.com.brarovio.lib

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.security.keystore2.InMemoryAndroidKeyStore
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import br.com.brarovio.lib.customview.LandmarksView
import com.mimetro.model.MimetroPoint
import java.nio.ByteBuffer
import app.audit.RealmManager
import model.Person
import br.com.brarovio.lib.activities.RecognizeActivity
import model.AuthStorage
import model.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** V1's fragment and L1's activity: no model is installed here, so both stop at the model gate. */
@RunWith(RobolectricTestRunner::class)
class RecognizeScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    /**
     * Every bundle the fragment reports, from onRecognized and onError alike, in the order they
     * arrive.
     */
    private val errors = ArrayList<Bundle>()

    /** Reaches the recognition's last step, which the model gate keeps the frames from. */
    class Probe : RecognizeFragment() {
        // runCatching keeps any exception from the call out of the test, so only the reported
        // bundles are checked.
        fun recognized(persons: List<Person>) = runCatching { callPosRecognized(persons) }
    }

    /** A camera frame of 8x8 RGBA pixels: like android.media.Image, it refuses any read once closed. */
    class Frame : ImageProxy {
        var closed = false
        /**
         * Returns value unchanged but throws IllegalStateException once the frame is closed, so
         * every getter that goes through it fails after close().
         */
        private fun <T> open(value: T): T = value.also { check(!closed) { "frame already closed" } }
        override fun close() { closed = true }
        /**
         * The crop rect and format stay readable after close; only size, planes and image info are
         * guarded.
         */
        override fun getCropRect() = Rect(0, 0, 8, 8)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = open(8)
        override fun getHeight() = open(8)
        override fun getImage(): Image? = null
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = open(arrayOf(object : ImageProxy.PlaneProxy {
            // A row is 8 pixels x 4 bytes = 32 bytes, and the 256-byte buffer holds all 8 x 8 x 4
            // bytes.
            override fun getRowStride() = 32
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocate(256)
        }))
        override fun getImageInfo(): ImageInfo = open(object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        })
    }

    private fun <F : RecognizeFragment> openFragment(fragment: F): F {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Set before the fragment is added, so reports made while it starts are captured.
        fragment.listener = object : RecognizeFragment.Listener {
            override fun onRecognized(items: Bundle) { errors.add(items) }
            override fun onError(items: Bundle) { errors.add(items) }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Runs the work the fragment posted to the main looper while starting.
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    private fun statuses() = errors.map { it.getInt("code") to it.getString("status") }

    @Test
    fun fragmentReportsTheModelGateThenAuthentication() {
        val fragment = openFragment(RecognizeFragment())
        // No token is stored in this test, so the model gate reports 91 first and authentication
        // then reports 96.
        assertEquals(listOf(91 to "ia_error", 96 to "not_authenticated"), statuses())
        assertEquals(fragment.getString(R.string.without_ia), errors[0].getString("message"))
    }

    @Test
    fun flashIsSizedFromItsScaleSetting() {
        val fragment = openFragment(RecognizeFragment())
        val flash = fragment.requireView().findViewById<ImageView>(R.id.frontFlash)!!
        // the ellipse's 2 is added to each side
        val settings = Settings(fragment.requireContext())
        settings.frontFlashScaleXY = "1-2.5"
        // The widths are recomputed and passed on, so the flash is sized from the setting just
        // written.
        fragment.updateMaskHelpSize(fragment.updateMinAndMaxWidths())
        // 1 + 2 = 3 and 2.5 + 2 = 4.5.
        assertEquals(3f to 4.5f, flash.scaleX to flash.scaleY)
        // a side outside 0.5..3.5 puts both back to 1.5
        settings.frontFlashScaleXY = "1-9"
        fragment.updateMaskHelpSize(fragment.updateMinAndMaxWidths())
        // 9 is out of range, so both sides become 1.5, and 1.5 + 2 = 3.5.
        assertEquals(3.5f to 3.5f, flash.scaleX to flash.scaleY)
    }

    @Test
    fun analyzerReadsAFrameOnlyBeforeClosingIt() {
        val frame = Frame()
        // Frame throws on any read after close, so analyze must finish its reads before closing
        // the frame, and it must close the frame even though the model gate is in place.
        openFragment(RecognizeFragment()).FaceAnalyzer().analyze(frame)
        assertTrue(frame.closed)
    }

    @Test
    fun fraudAnswerCarriesTheIdOfTheAuditMadeForIt() {
        // 90 % of the disk in use: audits are stored
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10)
        // Realm is initialised and audits are enabled so the fraud answer can store an audit.
        RealmManager.getInstance().init(RuntimeEnvironment.getApplication())
        Settings(RuntimeEnvironment.getApplication()).isAuditEnabled = true
        val fragment = openFragment(Probe())
        // Drops the start-up reports so that the fraud answer becomes the first bundle.
        errors.clear()
        fragment.isFake = true
        fragment.hashDistances["p1"] = 0.1
        // Puts one 8x8 image into the fragment's cameraImages.
        fragment.cameraImages.addBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0)
        fragment.recognized(listOf(Person().apply { externalId = "p1"; embeddingPath = "acme" }))
        assertEquals(97 to "fraud_evidence", statuses()[0])
        // 36 characters, the length of a UUID's text form.
        assertEquals(36, errors[0].getString("audit_id")!!.length)
    }

    @Test
    fun landmarksViewMadeWithAStyleDrawsItsLandmarks() {
        val view = LandmarksView(RuntimeEnvironment.getApplication(), null, 0)
        // Three points along y = 10, at x = 0, 10 and 20.
        view.landmarks = List(3) { MimetroPoint(it * 10f, 10f) }
        view.draw(Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)))
        // a drawn frame moves the counter on
        assertEquals(2, view.partOfDraw)
    }

    @Test
    fun recognizeActivityFinishesCanceledWithItsResultBundle() {
        // With a token stored, only the model gate ends the activity.
        AuthStorage(RuntimeEnvironment.getApplication()).setAuthToken("token")
        val activity = Robolectric.buildActivity(RecognizeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // The activity answers RESULT_CANCELED but still attaches its result bundle under
        // "result".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getBundleExtra("result")!!
        assertEquals(91 to "ia_error", result.getInt("code") to result.getString("status"))
        assertEquals(activity.getString(R.string.without_ia), result.getString("message"))
    }
}
