/*
 * Aligns a face bitmap by passing it, the eye centres and the detection box to
 * OpenCVUtils.getAlignedFace, and crops a sub-bitmap with its bounds clamped into the source
 * image.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.Rect
import br.com.brarovio.lib.env.OpenCVUtils

object FaceImageUtils {

    fun alignFace(originalFace: Bitmap, eyesCenter: Array<Float>, detectionBoundingBox: Rect): Bitmap {
        val faceData = Array<Int>(4){ 0 }

        // The box goes in top, left, bottom, right order, not Rect's left-first order.
        faceData[0] = detectionBoundingBox.top
        faceData[1] = detectionBoundingBox.left
        faceData[2] = detectionBoundingBox.bottom
        faceData[3] = detectionBoundingBox.right


        return OpenCVUtils.getAlignedFace(originalFace, eyesCenter, faceData)
    }

    fun cropBitmap(bitmap: Bitmap, bounds: Rect): Bitmap {
        val  x = Math.min(Math.max(bounds.left, 0), bitmap.width)
        val y = Math.min(Math.max(bounds.top, 0), bitmap.height)
        // On a 100x100 bitmap, bounds (80,80,130,130) give x=80, y=80 and width=min(50,20)=20, so
        // the crop stays inside the source.
        val width = Math.min(Math.max(bounds.right - bounds.left, 0), bitmap.width - x)
        val height = Math.min(Math.max(bounds.bottom - bounds.top, 0), bitmap.height - y)
        val cropped = Bitmap.createBitmap(bitmap, x, y, width, height)
        return cropped
    }

}
