/*
 * Specializes the camera screen for face registration. Frames go on untouched. The saved image, or
 * its error, is handed to the hosting activity when that activity implements CaptureListener. On
 * view creation the install files are checked, and codes 1 and 2 are reported as errors.
 */
package br.com.brarovio.lib

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import app.util.FileUtils
import java.io.File

class FaceCaptureFragment : CameraFragment() {
    interface CaptureListener {
        fun onSuccess(file: File)
        fun onError(error: String, exception: Exception)
    }

    override fun isRegisterActivity(): Boolean = true

    override fun cropSize() : Int? = settings?.cropSize

    /**
     * Calls processed at once, so no per-frame work is done here.
     */
    override fun processImage(resizedBmp: Bitmap, originalBmp: Bitmap, processed: () -> Unit) {
        processed()
    }

    /**
     * If the activity is not a CaptureListener, or both file and exception are null, nothing is
     * reported.
     */
    override fun onSavedImage(file: File?, exception: Exception?) {
        (activity as? CaptureListener)?.apply {
            if (file != null) {
                onSuccess(file)
            } else {
                exception?.let {
                    onError(it.message!!, it)
                }
            }
        }
    }

    /**
     * Only the second value of the pair sets both scales: with initialScaleOfMask 1.2 and a second
     * value of 0.5, the mask and the flash scale to 0.6.
     */
    fun updateMaskHelpSize(widthLimits: Pair<Float, Float>) {
        maskHelp.scaleX = initialScaleOfMask * widthLimits.second
        maskHelp.scaleY = initialScaleOfMask * widthLimits.second
        maskHelp.requestLayout()

        // resize
        frontFlash.scaleX = initialScaleOfMask * widthLimits.second
        frontFlash.scaleY = initialScaleOfMask * widthLimits.second
        frontFlash.requestLayout()
    }

    override fun updateVariables() {
        if (maskHelp.visibility == View.VISIBLE) {
            val faceRatio = Pair<Float, Float>(0.5f, 0.5f)
            updateMaskHelpSize(faceRatio)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listener = activity as? CaptureListener
        val context = view.context

        // Result 0 and any code not listed raise nothing. The two error keys are sent with an
        // Exception that has no message.
        when (FileUtils.validateInstallFiles(context)) {
            0 -> {

            }
            1 -> {

                listener?.onError(
                    "without_ai",
                    Exception()
                )
            }
            2 -> {

                listener?.onError(
                    "inconsistent_ai",
                    Exception()
                )
            }
            else -> {

            }
        }

    }


    companion object {

    }
}
