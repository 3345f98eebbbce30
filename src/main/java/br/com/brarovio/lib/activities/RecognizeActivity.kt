/*
 * Hosts a RecognizeFragment full-screen and turns its callbacks into this activity's result.
 * onCreate builds the Settings and the fragment, and registers itself as the fragment's listener
 * before attaching it. onRecognized and onError then decide whether to finish the activity. Both
 * outcomes put the fragment's bundle, nested, under the extra "result", with RESULT_OK for success
 * and RESULT_CANCELED for failure. Errors that are not handled leave the screen open.
 */
package br.com.brarovio.lib.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import br.com.brarovio.lib.R
import br.com.brarovio.lib.RecognizeFragment
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_RECOGNIZE_FRAGMENT.CODE
import model.Settings

class RecognizeActivity : AppCompatActivity(), RecognizeFragment.Listener {

	private lateinit var fragment: Fragment

	private var settings: Settings? = null

	private lateinit var container: FrameLayout

	/**
	 * The immersive-sticky flag lets a swipe show the bars briefly, after which they hide again.
	 */
	@Suppress("DEPRECATION")
	private val flags = View.SYSTEM_UI_FLAG_LOW_PROFILE or
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
			View.SYSTEM_UI_FLAG_FULLSCREEN or
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

	@Suppress("DEPRECATION")
	private fun applySystemUiFlags(activity: RecognizeActivity) {
		activity.container.systemUiVisibility = activity.flags
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_new_camera)
		container = findViewById(R.id.fragment_container)!!
		settings = Settings(this)
		// The listener is set before the add transaction, so the fragment's callbacks reach
		// onRecognized and onError.
		fragment = RecognizeFragment().apply {
			listener = this@RecognizeActivity
			calledFromActivity = true
		}

		//Attach fragment to layout
		supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
	}



	override fun onResume() {
		super.onResume()
		// This runs on every resume, 500 ms later, through the container's message queue.
		container.postDelayed({ applySystemUiFlags(this) }, 500)
	}


	/**
	 * The fragment's bundle is nested under "result" rather than copied as flat extras.
	 */
	private fun finishWithFailure(bundle: Bundle) {
		val intent = Intent()
		intent.putExtra("result", bundle)
		setResult(Activity.RESULT_CANCELED, intent)
		Log.d("BRAROVIO-RECO", "finallizando not recognized")
		finish()
	}

	private fun finishWithResult(bundle: Bundle) {
		val intent = Intent()
		intent.putExtra("result", bundle)
		setResult(Activity.RESULT_OK, intent)
		finish()
	}

	/**
	 * Errors are matched by comparing their message text with this app's string resources, so the
	 * fragment must send exactly these localized strings. Five messages always end the activity,
	 * while "not recognized" ends it only when recognizeActivityTimeout is 0. Any other message is
	 * ignored and the screen stays open.
	 */
	override fun onError(bundle: Bundle) {
		val notRecognizedMessage = getString(R.string.not_recognized)
		val noPersonsMessage = getString(R.string.no_persons_registered)
		val withoutIAMessage = getString(R.string.without_ia)
		val inconsistentMessage = getString(R.string.inconsistent_ia)
		val notAuthenticatedMessage = getString(R.string.not_authenticated)
		val timeoutMessage = getString(R.string.not_recognized_timeout)

		val msgKey = "message"

		// The when(true) works as an if-else chain, and the first true branch wins.
		when (true) {
			(bundle.getString(msgKey) == timeoutMessage) ->
				finishWithFailure(bundle)
			(bundle.getString(msgKey) == noPersonsMessage) ->
				finishWithFailure(bundle)
			(bundle.getString(msgKey) == withoutIAMessage) ->
				finishWithFailure(bundle)
			(bundle.getString(msgKey) == inconsistentMessage) ->
				finishWithFailure(bundle)
			(bundle.getString(msgKey) == notAuthenticatedMessage) ->
				finishWithFailure(bundle)
			(settings!!.recognizeActivityTimeout == 0 &&
					bundle.getString(msgKey) == notRecognizedMessage) ->
				finishWithFailure(bundle)
			else -> {}
		}
	}

	/**
	 * Only a bundle whose "code" equals CODE.SUCCESS finishes the activity, and other codes are
	 * ignored. A success bundle must carry a "message", or the !! below throws.
	 */
	override fun onRecognized(bundle: Bundle) {
		val okCode = CODE.SUCCESS
		val msgKey = "message"
		val codeKey = "code"

		if (bundle.getInt(codeKey) == okCode) {
			finishWithResult(bundle)
			Log.d("BRAROVIO-RECO", bundle.getString(msgKey)!!)
		}
	}

	override fun onStop() {
		super.onStop()
		// Only a finishing screen lets its fragment go: one the user merely leaves keeps it, so
		// recognition resumes on return. After onStop the state may already be saved, and commit()
		// would then throw IllegalStateException.
		if (isFinishing) {
			supportFragmentManager.beginTransaction()
					.remove(fragment)
					.commitAllowingStateLoss()
		}
	}

}
