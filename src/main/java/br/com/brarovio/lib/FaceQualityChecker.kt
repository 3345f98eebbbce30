/*
 * Judges whether a detected face is good enough to capture. It answers with a localized advice
 * string for the first check that fails, or null when all pass. analyzeFace drives the checks:
 * blur comes first unless skipped, then either only the distance checks at fixed ratios or the
 * full chain of distance, turn, eye-level and closed-eye checks. Each check reads its inputs and
 * the fixed tolerances held as fields; the turn check also reads the Settings built once at
 * construction.
 */
package br.com.brarovio.lib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import app.imaging.ImageUtils
import app.util.FaceImageUtils
import br.com.brarovio.lib.env.OpenCVUtils
import com.mimetro.face.FaceLandmarkInfo
import com.mimetro.model.MimetroPoint
import model.Settings
import kotlin.math.roundToInt

class FaceQualityChecker(private val context: Context) {

    private val turnTolerance = 0.07f
    private val eyesCenterTolerance = 0.02f
    private val minFaceRatio = 0.15f
    private val centerRadius = 0.8f
    private val blurBaseline = 220f
    private val closedEyeThreshold = 0.1f
    private val smallFaceRatio = 0.45f
    private val distantFaceRatio = 0.15f
    private val closeFaceRatio = 0.9f
    private val brightLuminosity = 200f
    private val mediumLuminosity = 190f
    private val darkLuminosity = 165f

    /**
     * These are factors applied to the blur baseline; with 220 they give cut-offs of 209, 198,
     * 187, 180.4 and 171.6.
     */
    private val blurThresholds = mapOf(
        "VERYHIGH" to 0.95f,
        "HIGH" to 0.90f,
        "MEDIUM" to 0.85f,
        "LOW" to 0.82f,
        "VERYLOW" to 0.78f
    )

    private val settings: Settings = Settings(context)

    fun analyzeFace(
        bounds: Rect,
        originalImage: Bitmap,
        landmarks: FaceLandmarkInfo,
        eyesCenter: Array<Float>,
        minFaceRatio: Float = this.minFaceRatio,
        centerRadius: Float = this.centerRadius,
        includeAllChecks: Boolean = false,
        skipBlurCheck: Boolean = false
    ): String? {
        val faceCrop = FaceImageUtils.cropBitmap(originalImage, bounds)
        if (!skipBlurCheck) {
            checkFaceBlurry(bounds, originalImage, faceCrop)?.let { return it }
        }

        // The elvis chain stops at the first non-null advice, so the order of the checks decides
        // which advice is shown. On this path centerRadius serves as the closeness limit.
        return if (includeAllChecks) {
            checkFaceDistant(bounds, originalImage, minFaceRatio)
                ?: checkFaceClose(bounds, originalImage, centerRadius)
                ?: checkFaceTurned(
                    landmarks.landmarks,
                    originalImage,
                    turnTolerance,
                    bounds,
                    settings.centerMarginThreshold
                )
                ?: checkEyesCentered(eyesCenter, originalImage, eyesCenterTolerance)
                ?: checkEyesClosed(landmarks)
        } else {
            // This path ignores the minFaceRatio and centerRadius arguments. A face 300 px wide in
            // a 1000 px image gives 0.3, which lies between 0.15 and 0.9 and passes.
            checkFaceDistant(bounds, originalImage, distantFaceRatio)
                ?: checkFaceClose(bounds, originalImage, closeFaceRatio)
        }
    }

    fun checkFaceDistant(bounds: Rect, bitmap: Bitmap, ratio: Float): String? {
        val widthRatio = bounds.width().toFloat() / bitmap.width
        return if (widthRatio < ratio) {
            Log.d("BRAROVIO", "Crop do rosto com ${widthRatio * 100}% da imagem")
            context.getString(R.string.advice_face_distant)
        } else null
    }

    fun checkFaceClose(bounds: Rect, bitmap: Bitmap, ratio: Float): String? {
        val widthRatio = bounds.width().toFloat() / bitmap.width
        return if (widthRatio > ratio) {
            Log.d("BRAROVIO", "Crop do rosto com ${widthRatio * 100}% da imagem")
            context.getString(R.string.advice_face_close)
        } else null
    }

    fun checkFaceTurned(
        landmarks: List<MimetroPoint>,
        bitmap: Bitmap,
        tolerance: Float,
        faceRect: Rect,
        marginThreshold: Float
    ): String? {
        // facialRatio is the gap between two landmark distances divided by the larger image side.
        // Distances of 120 and 100 in a 1280×720 image give 20/1280 ≈ 0.016, which is under the
        // 0.07 default. The list must hold at least 119 points.
        val maxDimension = Math.max(bitmap.height, bitmap.width)
        val facialRatio = Math.abs(
            ImageUtils.distance(landmarks[32], landmarks[102]) -
                ImageUtils.distance(landmarks[118], landmarks[4])
        ) / maxDimension.toFloat()

        // With liveness on, the center of the face rectangle must also lie within marginThreshold
        // times the width from the image center: for example, 72 px for 0.1 on a 720 px wide
        // image.
        return if (settings.isLivenessEnabled!!) {
            val centerX = (bitmap.width / 2f).roundToInt()
            val centerY = (bitmap.height / 2f).roundToInt()
            val distanceToCenter = Math.hypot(
                Math.abs((faceRect.centerY() - centerY)).toDouble(),
                Math.abs((faceRect.centerX() - centerX)).toDouble()
            )

            if (facialRatio > tolerance || distanceToCenter > marginThreshold * bitmap.width) {
                Log.d("BRAROVIO", "Rosto não centralizado: $facialRatio -- $distanceToCenter")
                context.getString(R.string.advice_face_turned)
            } else null
        } else {
            if (facialRatio > tolerance) {
                Log.d("BRAROVIO", "Rosto não centralizado: $facialRatio")
                context.getString(R.string.advice_face_turned)
            } else null
        }
    }

    fun checkFaceBlurry(
        bounds: Rect,
        originalImage: Bitmap,
        faceCrop: Bitmap,
        baseThreshold: Float = blurBaseline
    ): String? {
        // Sharper images give a higher Laplacian variance, so each rule below flags a face whose
        // variance falls below a scaled baseline.
        val blurVariance = OpenCVUtils.getLaplacianVariance(faceCrop)
        val luminosity = OpenCVUtils.getImageLuminosity(originalImage)
        val hasIllumination =
            OpenCVUtils.checkBrightnessDifference(faceCrop, originalImage, true, 40, 0.1f)
        val isSmallFace = bounds.width().toFloat() / originalImage.width <= smallFaceRatio

        // With the illumination flag set, any face under 171.6 is blurry. A small illuminated face
        // meets no later rule, while a large one still faces the 187 or 180.4 rules below.
        if (hasIllumination && (blurVariance < blurThresholds["VERYLOW"]!! * baseThreshold)) {
            Log.d("BRAROVIO", "Rosto borrado")
            return context.getString(R.string.advice_blurry_face)
        }

        // For small faces (at most 45% of the width) without illumination: luminosity of 200 and
        // up needs 220, 190 to 200 needs 209, and below 190 needs 198.
        if (isSmallFace && !hasIllumination && luminosity >= brightLuminosity && blurVariance < baseThreshold) {
            Log.d("BRAROVIO", "Rosto borrado")
            return context.getString(R.string.advice_blurry_face)
        }

        if (isSmallFace && !hasIllumination && luminosity < brightLuminosity && luminosity >= mediumLuminosity && (blurVariance < blurThresholds["VERYHIGH"]!! * baseThreshold)) {
            Log.d("BRAROVIO", "Rosto borrado")
            return context.getString(R.string.advice_blurry_face)
        }

        if (isSmallFace && !hasIllumination && luminosity < mediumLuminosity && (blurVariance < blurThresholds["HIGH"]!! * baseThreshold)) {
            Log.d("BRAROVIO", "Rosto borrado")
            return context.getString(R.string.advice_blurry_face)
        }

        // For larger faces, luminosity of 165 and up needs 187 and darker images need 180.4; these
        // rules ignore the illumination flag.
        if (!isSmallFace && luminosity >= darkLuminosity && (blurVariance < blurThresholds["MEDIUM"]!! * baseThreshold)) {
            Log.d("BRAROVIO", "Rosto borrado")
            return context.getString(R.string.advice_blurry_face)
        }

        if (!isSmallFace && luminosity < darkLuminosity && (blurVariance < baseThreshold * blurThresholds["LOW"]!!)) {
            Log.d("BRAROVIO", "Rosto borrado")
            return context.getString(R.string.advice_blurry_face)
        }

        return null
    }

    fun checkEyesCentered(
        eyesCenter: Array<Float>,
        bitmap: Bitmap,
        tolerance: Float
    ): String? {
        // Compares eyesCenter[1] and eyesCenter[3] as a share of the height. A 25 px gap on a 1000
        // px tall image is 0.025, which is above the 0.02 default, so advice is given.
        val eyeDiff = Math.abs(eyesCenter[1] - eyesCenter[3]) / bitmap.height

        return if (eyeDiff > tolerance) {
            Log.d("BRAROVIO", "Olhos não centralizados")
            context.getString(R.string.eyes_not_centered)
        } else null
    }

    fun checkEyesClosed(landmarks: FaceLandmarkInfo, threshold: Float = closedEyeThreshold): String? {
        val leftEyeOpenness = 1.0f - landmarks.leftEyeClose
        val rightEyeOpenness = 1.0f - landmarks.rightEyeClose

        // Advice needs both eyes nearly shut, meaning close values above 0.9 on each side; one
        // closed eye passes.
        return if (leftEyeOpenness < threshold && rightEyeOpenness < threshold) {
            Log.d("BRAROVIO", "Olho fechado")
            context.getString(R.string.advice_closed_eyes)
        } else null
    }
}
