/*
 * Passes both bitmaps to fragment.processImage, whose completion callback sets the analyzer's
 * isProcessing flag back to false; afterwards the running coroutine cancels its own job.
 */
package br.com.brarovio.lib

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

internal fun CoroutineScope.processImageCoroutine(fragment: CameraFragment, mutableBitmap: Bitmap, resizedBitmap: Bitmap, faceAnalyser: CameraFragment.FaceAnalyzer){
    fragment.processImage(mutableBitmap, resizedBitmap){
        faceAnalyser.isProcessing.set(false)
    }

    coroutineContext.job.cancel()
}
