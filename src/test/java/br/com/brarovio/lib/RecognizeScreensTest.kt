package br.com.brarovio.lib

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.security.keystore2.InMemoryAndroidKeyStore
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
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

/** V1's fragment and L1's activity: no model is installed here, so both stop at the model gate. */
@RunWith(RobolectricTestRunner::class)
class RecognizeScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    private val errors = ArrayList<Bundle>()

    private fun openFragment(): RecognizeFragment {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = RecognizeFragment()
        fragment.listener = object : RecognizeFragment.Listener {
            override fun onRecognized(items: Bundle) { errors.add(items) }
            override fun onError(items: Bundle) { errors.add(items) }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    private fun statuses() = errors.map { it.getInt("code") to it.getString("status") }

    @Test
    fun fragmentReportsTheModelGateThenAuthentication() {
        val fragment = openFragment()
        assertEquals(listOf(91 to "ia_error", 96 to "not_authenticated"), statuses())
        assertEquals(fragment.getString(R.string.without_ia), errors[0].getString("message"))
    }

    @Test
    fun flashIsSizedFromItsScaleSetting() {
        val fragment = openFragment()
        val flash = fragment.requireView().findViewById<ImageView>(R.id.frontFlash)!!
        // the ellipse's 2 is added to each side
        val settings = Settings(fragment.requireContext())
        settings.frontFlashScaleXY = "1-2.5"
        fragment.updateMaskHelpSize(fragment.updateMinAndMaxWidths())
        assertEquals(3f to 4.5f, flash.scaleX to flash.scaleY)
        // a side outside 0.5..3.5 puts both back to 1.5
        settings.frontFlashScaleXY = "1-9"
        fragment.updateMaskHelpSize(fragment.updateMinAndMaxWidths())
        assertEquals(3.5f to 3.5f, flash.scaleX to flash.scaleY)
    }

    @Test
    fun recognizeActivityFinishesCanceledWithItsResultBundle() {
        AuthStorage(RuntimeEnvironment.getApplication()).setAuthToken("token")
        val activity = Robolectric.buildActivity(RecognizeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getBundleExtra("result")!!
        assertEquals(91 to "ia_error", result.getInt("code") to result.getString("status"))
        assertEquals(activity.getString(R.string.without_ia), result.getString("message"))
    }
}
