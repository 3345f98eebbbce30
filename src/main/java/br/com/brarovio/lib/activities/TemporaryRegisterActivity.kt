/*
 * Registers a temporary person from a captured face photo under the external id passed in the
 * starting intent. onCreate reads that id, creates a FaceRecognizer and attaches a
 * FaceCaptureFragment, which calls onSuccess with a photo file. registerPerson hands the file to
 * the recognizer, and its callback reduces the outcome to one refusal reason or none. A refusal
 * becomes a coded error bundle returned with RESULT_CANCELED, and no refusal returns RESULT_OK
 * with the external id. Either way the activity finishes, and onDestroy restarts the recognizer.
 */
package br.com.brarovio.lib.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import auth2.AuthChecker
import app.util.FileUtils
import app.util.StopWatch
import br.com.brarovio.lib.FaceCaptureFragment
import br.com.brarovio.lib.FaceRecognizer
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import java.io.File

/**
 * A activity to register a person
 */
class TemporaryRegisterActivity : AppCompatActivity(), FaceCaptureFragment.CaptureListener, AuthChecker {
    private lateinit var container: FrameLayout
    private lateinit var externalId: String
    /**
     * This is created in onCreate, and the ?. calls on it do nothing while it is null.
     */
    private var faceRecognizer: FaceRecognizer? = null
    /**
     * The timer starts at each registration but is stopped only in setResultOk, so failed attempts
     * log no time.
     */
    private val registerTimer = StopWatch()

    @Suppress("DEPRECATION")
    private val flags = View.SYSTEM_UI_FLAG_LOW_PROFILE or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    /**
     * Register a face
     * @param photoFile a photo file containing a face
     */
    private fun registerPerson(photoFile: File) {
        registerTimer.start()

        faceRecognizer?.registerFromFile(
            photoFile, externalId, true
        ) { person, reason, glass, advice ->
            val context = applicationContext
            var refusalReason = reason

            // The checks run in priority order. Lacking authentication overrides any reason the
            // recognizer gave, then glasses, then a missing person with no reason. For example,
            // reason null, person null, glass false and authenticated gives "not_recognized".
            if (!isAuthenticated(context)) {
                refusalReason = "not_authenticated"
            } else if (glass) {
                refusalReason = "eye_glasses"
            } else {
                if (refusalReason == null && person == null) {
                    // "not_recognized" has no branch of its own below, so it takes the else
                    // result.
                    refusalReason = "not_recognized"
                }
            }

            if (refusalReason != null) {
                // This maps each refusal reason to a code, status and message. Any reason not
                // listed falls to the else branch.
                val result = when (refusalReason) {
                    "temporary_register_not_expired" ->
                        FileUtils.buildResultBundle(
                            code = CODE.TEMPORARY_REGISTER_NOT_EXPIRED,
                            status = "temporary_register_not_expired",
                            message = getString(R.string.temporary_register_not_expired)
                        )
                    "non_temporary_person" ->
                        FileUtils.buildResultBundle(
                            code = CODE.NON_TEMPORARY_PERSON,
                            status = "non_temporary_person",
                            message = getString(R.string.non_temporary_person)
                        )
                    "eye_glasses" ->
                        FileUtils.buildResultBundle(
                            code = CODE.EYE_GLASSES_DETECTED,
                            status = "eye_glasses_detected",
                            message = getString(R.string.eye_glasses_detected)
                        )
                    "bad_quality_register_image" ->
                        FileUtils.buildResultBundle(
                            code = CODE.BAD_QUALITY_REGISTER_IMAGE,
                            status = "bad_quality_register_image",
                            message = getString(R.string.bad_quality_register_images)
                        ).apply {
                            // Only this branch carries "advice" as an extra, while
                            // nearest_person_found uses advice as its message.
                            putString("advice", advice)
                        }
                    "not_authenticated" ->
                        FileUtils.buildResultBundle(
                            code = 95,
                            status = "not_authenticated",
                            message = getString(R.string.authenticated_required)
                        )
                    "nearest_person_found" ->
                        FileUtils.buildResultBundle(
                            code = CODE.NEAREST_PERSON_FOUND,
                            status = "nearest_person_found",
                            message = advice
                        )
                    else ->
                        FileUtils.buildResultBundle(
                            code = 95,
                            status = "face_not_detected",
                            message = getString(R.string.face_not_detected)
                        )
                }
                // The result is set and the activity finished from inside the recognizer's
                // callback.
                setResultError(result)
            } else {
                setResultOk(externalId)
            }
        }
    }

    /**
     * Finish the capturing with an error
     * @param error the description of the error
     */
    private fun setResultError(error: Bundle) {
        // The error bundle's keys are copied flat onto the intent, not nested under one key.
        setResult(
            Activity.RESULT_CANCELED, Intent().apply {
                putExtras(error)
            })
        finish()
    }

    /**
     * Finish the capturing with success for the given external id.
     * @param extId external id of the person
     */
    private fun setResultOk(extId: String) {
        setResult(
            Activity.RESULT_OK,
            Intent().apply {
                putExtras(
                    getSuccessBundle().apply {
                        putString("external_id", extId)
                        putString(
                            "message",
                            getString(R.string.temporary_person_registered_with_success)
                        )
                    }
                )
            }
        )

        // The elapsed time comes from the timer started in registerPerson.
        val elapsed = registerTimer.stop()
        Log.d("REGISTER_TIMER", "$registerTimer | $elapsed")
        finish()
    }

    /**
     * Set up the layout, the recognizer and the capture fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_camera)
        container = findViewById(R.id.fragment_container)

        faceRecognizer = FaceRecognizer(this)
        // If the extra is absent, toString() on null yields the text "null", which then becomes
        // the id.
        externalId = intent.getStringExtra("external_id").toString()
        val fragment: Fragment = FaceCaptureFragment()

        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment)
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        faceRecognizer?.restart(applicationContext)
    }

    /**
     * Show a toast message callback if receiving an error
     * @param msg an error message
     * @param exception an exception
     */
    override fun onError(msg: String, exception: Exception) {
        // This is posted to the UI thread so the toast shows whichever thread the fragment calls
        // from.
        runOnUiThread {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Hide the system bars shortly after resuming.
     */
    override fun onResume() {
        super.onResume()
        container.postDelayed(
            { container.systemUiVisibility = flags },
            500
        )
    }

    /**
     * Register a person if receiving a photo file with a person face
     * @param photoFile a file containing a face
     */
    override fun onSuccess(photoFile: File) {
        // Each photo delivered by the fragment starts a new registration attempt.
        registerPerson(photoFile)
    }

}
