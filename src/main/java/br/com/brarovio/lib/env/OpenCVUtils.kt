package br.com.brarovio.lib.env

import android.graphics.Bitmap

abstract class OpenCVUtils {

    /**
     * The init block runs on first use of this companion, so the native library loads before any
     * external call. If loading fails, the error surfaces at that first call.
     */
    companion object {

        // Used to load the 'native-lib' library on application startup.
        init {
            System.loadLibrary("native-lib")
        }

        external fun getImageLuminosity(bitmapIn: Bitmap): Double

        external fun checkGrayscale(bitmapIn: Bitmap,
                           thumbSize: Int,
                           mseCutoff: Int,
                           adjustColorBias: Boolean
        ): Boolean

        external fun checkBrightnessDifference(
            faceCrop: Bitmap,
            originalBitmap: Bitmap,
            reverse: Boolean,
            threshold: Int,
            edgePercentage: Float
        ): Boolean

        external fun checkEyeGlass(bitmapIn: Bitmap,
                                   eyesLandmarks: Array<Float>): Boolean
        external fun getAlignedFace(
            bitmapIn: Bitmap,
            eyesLandmarks: Array<Float>,
            detectionBoundingBox: Array<Int>): Bitmap
        external fun getLaplacianVariance(bitmapIn: Bitmap) : Double
        external fun resize(bitmapIn: Bitmap, bitmapOut: Bitmap, size: Int)
    }
}
