/*
 * Opens the temporary register activity for external id "visitor-7", hands it a picture file
 * through onSuccess and reads the answer it finishes with. open() initialises Realm and idles the
 * main looper so the capture fragment is in place. register() writes a blank 320x240 JPEG, hands
 * it over and returns the result's extras, which sit flat on the intent rather than inside a
 * bundle. Whether a token is stored decides which status the answer carries.
 */
package br.com.brarovio.lib

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.security.keystore2.InMemoryAndroidKeyStore
import org.robolectric.RuntimeEnvironment
import br.com.brarovio.lib.activities.TemporaryRegisterActivity
import java.io.File
import app.audit.RealmManager
import model.AuthStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** J1: the temporary register screen, its capture fragment and its answer as flat extras. */
@RunWith(RobolectricTestRunner::class)
class TemporaryRegisterActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    private fun open(): TemporaryRegisterActivity {
        RealmManager.getInstance().init(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), TemporaryRegisterActivity::class.java)
            .putExtra("external_id", "visitor-7")
        val activity = Robolectric.buildActivity(TemporaryRegisterActivity::class.java, intent).setup().get()
        // Lets the fragment's start-up work run, including the model-gate toast, before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun register(activity: TemporaryRegisterActivity): Bundle {
        val picture = File(activity.filesDir, "picture.jpg")
        // A blank picture that decodes as an image but holds no face.
        picture.outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        activity.onSuccess(picture)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // The result is RESULT_CANCELED even though the screen finishes with an answer.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.extras!!
    }

    @Test
    fun savedPictureIsAnsweredAsFlatExtras() {
        AuthStorage(RuntimeEnvironment.getApplication()).setAuthToken("token")
        val activity = open()
        // The capture fragment is the one placed in fragment_container.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is FaceCaptureFragment)
        // the capture fragment reports the model gate to its host, which shows it
        assertEquals("without_ai", ShadowToast.getTextOfLatestToast())

        // no embedding comes out (no face here, and no model to embed one): the unlisted reason's answer
        val extras = register(activity)
        assertEquals(95 to "face_not_detected", extras.getInt("code") to extras.getString("status"))
        assertEquals(activity.getString(R.string.face_not_detected), extras.getString("message"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPictureThatIsNoImageLeavesTheScreenOpen() {
        val activity = open()
        // A file of text that does not decode as an image.
        val picture = File(activity.filesDir, "picture.jpg").apply { writeText("no image") }
        activity.onSuccess(picture)
        shadowOf(Looper.getMainLooper()).idle()
        // The activity stays open rather than finishing with an answer.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun failedAuthenticationOverridesTheRegistrationResult() {
        // Without a stored token the same picture still answers 95, but with status
        // not_authenticated.
        val extras = register(open())
        assertEquals(95 to "not_authenticated", extras.getInt("code") to extras.getString("status"))
    }
}
