/*
 * Keeps a rolling window of face frames, storing for each one the liveness score of the full frame
 * and the crop's width-to-height ratio. The four lists are parallel, so every add and every remove
 * touches all of them at the same index. selectBestFrame slides the window and returns the
 * lowest-scoring crop. checkGrayscaleFrame then judges the collected scores and clears the window.
 * selectBestFrameWithPose does both steps in one call and decides only once the window is full.
 */
package app.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import br.com.brarovio.lib.env.OpenCVUtils
import kotlin.math.abs
import model.Settings

/**
 * Seleciona os melhores frames para a Validação Facial.
 */
class FaceFrameSelector(
    private val context: Context,
    private val frameCount: Int
) {
    /**
     * Shared instance; each getOrCreate call also retries loading the model if an earlier load
     * failed.
     */
    private val livenessCnn = LivenessCnn.getOrCreate(context)
    private val scores = mutableListOf<Float>()
    private val aspectRatios = mutableListOf<Float>()
    private val faceCrops = mutableListOf<Bitmap>()
    private val originalBitmaps = mutableListOf<Bitmap>()
    private val settings = Settings(context)

    /**
     * Largest distance a crop's aspect ratio may have from the window mean before it can be
     * dropped as an outlier.
     */
    private val aspectThreshold = 0.15f

    /**
     * Set true on a majority pass, or in the pose path on a non-grayscale crop; only
     * selectBestFrameWithPose resets it to false.
     */
    var liveDetected = false

    var brightnessRejected = false
        private set

    val isBufferFull
        get() = scores.size == frameCount

    fun selectBestFrame(
        originalBmp: Bitmap,
        faceCrop: Bitmap,
        skipBrightnessVerification: Boolean
    ): Pair<Boolean, Bitmap?> {

        // Evicting the oldest frame first keeps the window at frameCount after the add below.
        if (isBufferFull) {
            scores.removeAt(0)
            aspectRatios.removeAt(0)
            faceCrops.removeAt(0)
            originalBitmaps.removeAt(0)
        }

        // Brilho
        // Verificação de diferença de iluminação entre o rosto e a imagem
        if (!skipBrightnessVerification) {
            // A rejected frame returns (true, null) before scoring, so it never enters the window.
            brightnessRejected = OpenCVUtils
                .checkBrightnessDifference(faceCrop, originalBmp, false, 50, 0.10f)
            if (brightnessRejected) {
                return true to null
            }
        }

        // Coleta
        val score = livenessCnn.predict(originalBmp)
        scores.add(score)
        aspectRatios.add(faceCrop.width.toFloat() / faceCrop.height.toFloat())
        faceCrops.add(faceCrop)
        originalBitmaps.add(originalBmp)

        // Filtro: remove o frame cuja proporção mais diverge da média
        if (isBufferFull) {
            // Example with five frames: ratios 0.8, 0.8, 0.8, 0.8 and 1.3 give a mean of 0.9, and
            // only the last differs by more than 0.15 (0.4), so it is removed. At most one frame
            // is dropped per call.
            val mean = aspectRatios.sum() / frameCount
            var worst: Int? = null
            var worstDiff = 0f

            aspectRatios.forEachIndexed { i, ratio ->
                val diff = abs(ratio - mean)
                if (diff > aspectThreshold && diff > worstDiff) {
                    worstDiff = diff
                    worst = i
                }
            }

            worst?.let { worstIndex ->
                scores.removeAt(worstIndex)
                aspectRatios.removeAt(worstIndex)
                faceCrops.removeAt(worstIndex)
                originalBitmaps.removeAt(worstIndex)
            }
        }

        // Seleção e envio
        val index = scores.indexOf(scores.minOrNull())
        // The crop with the lowest score wins, and ties go to the earliest index; (false, crop) is
        // returned even before the window fills.
        val selected = faceCrops[index]
        return false to selected
    }

    fun checkGrayscaleFrame(
        faceCrop: Bitmap,
        frameIndex: Int
    ): Pair<Boolean, Bitmap?> {

        // The threshold becomes 0.2 for sensitivity 3, 0.8 for 1, 0.95 for 0 and 0.5 for any other
        // value.
        val modifier = when {
            settings.livenessSensitivity == 3 -> -0.30f
            settings.livenessSensitivity == 1 -> 0.30f
            settings.livenessSensitivity == 0 -> 0.45f
            else -> 0.0f
        }
        val scoreThreshold = 0.5f + modifier

        val validScores = scores.count { it > scoreThreshold }

        // At least one collected frame is needed here, and both values are read before
        // clearBuffers empties the lists.
        val index = scores.indexOf(scores.minOrNull())
        val selected = faceCrops[index]

        clearBuffers()

        // Integer division makes this a strict majority: with frameCount 5, at least 3 scores must
        // pass.
        if (validScores > frameCount / 2) {
            liveDetected = true
            return true to null
        }

        // Reached only when the majority test fails: a grayscale crop gives (false, crop) and any
        // other crop gives (true, crop).
        val isGray = OpenCVUtils.checkGrayscale(faceCrop, 32, 62, true)
        return if (isGray) false to selected else true to selected
    }

    fun selectBestFrameWithPose(
        originalBmp: Bitmap,
        faceCrop: Bitmap,
        skipBrightnessVerification: Boolean,
        frameIndex: Int
    ): Triple<Boolean, Boolean, Bitmap?> {

        // Brilho
        if (!skipBrightnessVerification) {
            brightnessRejected = OpenCVUtils
                .checkBrightnessDifference(faceCrop, originalBmp, false, 50, 0.10f)
            if (brightnessRejected) {
                return Triple(true, true, null)
            }
        }

        // Coleta
        val score = livenessCnn.predict(originalBmp)
        scores.add(score)
        aspectRatios.add(faceCrop.width.toFloat() / faceCrop.height.toFloat())
        faceCrops.add(faceCrop)
        originalBitmaps.add(originalBmp)

        // Nothing is evicted here, unlike selectBestFrame, because the window is cleared after
        // each judgment and so each decision uses fresh frames.
        if (!isBufferFull) {
            return Triple(false, false, null)
        }

        // Filtro
        val modifier = when {
            settings.livenessSensitivity == 3 -> -0.30f
            settings.livenessSensitivity == 1 -> 0.30f
            settings.livenessSensitivity == 0 -> 0.45f
            else -> 0.0f
        }
        val scoreThreshold = 0.5f + modifier

        val mean = aspectRatios.sum() / frameCount
        var worst: Int? = null
        var worstDiff = 0f

        aspectRatios.forEachIndexed { i, ratio ->
            val diff = abs(ratio - mean)
            if (diff > aspectThreshold && diff > worstDiff) {
                worstDiff = diff
                worst = i
            }
        }

        // Dropping an outlier leaves frameCount - 1 frames, so the next call refills the window
        // and filters again before any judgment.
        worst?.let { worstIndex ->
            scores.removeAt(worstIndex)
            aspectRatios.removeAt(worstIndex)
            faceCrops.removeAt(worstIndex)
            originalBitmaps.removeAt(worstIndex)
            return Triple(false, false, null)
        }

        // Seleção
        val index = scores.indexOf(scores.minOrNull())
        val selected = faceCrops[index]

        val validScores = scores.count { it > scoreThreshold }

        Log.d("LIVENESS SSD", "scores: $scores")

        clearBuffers()
        liveDetected = false

        // A majority pass gives (true, true, crop). Otherwise a grayscale crop gives (true, false,
        // crop) and any other crop gives (true, true, crop).
        if (validScores > frameCount / 2) {
            liveDetected = true
            return Triple(true, true, selected)
        }

        val isGray = OpenCVUtils.checkGrayscale(faceCrop, 32, 62, true)
        return if (isGray) Triple(true, false, selected) else {
            liveDetected = true
            Triple(true, true, selected)
        }
    }

    fun clearBuffers() {
        scores.clear()
        aspectRatios.clear()
        faceCrops.clear()
        originalBitmaps.clear()
    }
}
