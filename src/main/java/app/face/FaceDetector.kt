/*
 * Finds the largest big-enough face in a bitmap with KitCore, then derives a bounding box, an eye
 * region and a glasses check from that face's 2D landmarks. KitCore is global state: the
 * constructor initializes it for detection and landmarks on RGBA frames of inputWidth x
 * inputHeight. release and reinit tear it down and set it up again, and isReleased records which
 * of the two happened last. detectFaceInfo drives the path: detectLargestFace stores its result in
 * faceDetect, getLandmarks2d reads from it by the chosen index, and computeBounds and getEyeRegion
 * turn those landmarks into geometry. getLandmarks2d therefore needs an earlier detectLargestFace
 * call.
 */
package app.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import app.imaging.ImageUtils
import br.com.brarovio.lib.env.OpenCVUtils
import com.mimetro.AndroidConfig
import com.mimetro.KitCore
import com.mimetro.face.Face
import com.mimetro.face.FaceDetectInfo
import com.mimetro.face.FaceLandmarkInfo
import model.Settings

// Face detector built on KitCore
// It uses KitCore to detect faces and extract landmarks
class FaceDetector(
    private val context: Context,
    private val inputWidth: Int = 512,
    private val inputHeight: Int = 512,
    needRelease: Boolean = false
) {
    lateinit var faceDetect: Face.FaceDetect
    private val settings = Settings(context);
    private val minFaceRatio = 0.07f

    var isReleased = false

    init {
        try {
            // needRelease tears down an earlier KitCore setup before initializing again; init
            // failures are only logged, so the detector can exist without a working KitCore.
            if (needRelease) KitCore.release()
            // Initialize KitCore with proper configuration
            KitCore.init(
                context, AndroidConfig.create()
                    .setNormalMode()
                    .openFunc(AndroidConfig.Func.Detect) // Enable face detection
                    .openFunc(AndroidConfig.Func.Landmark) // Enable landmark extraction
                    .setInputImageFormat(AndroidConfig.ImageFormat.RGBA)
                    .setInputImageSize(inputWidth, inputHeight)
                    .setOutputImageSize(inputWidth, inputHeight)
            )
        } catch (e: Exception) {
            Log.d("NOVA-DEBUG-DETECTOR", "erro no detector")
            Log.d("NOVA-DEBUG-DETECTOR", e.toString())
        }
    }

    fun release() {
        Log.d("DEBUG-DETECTOR", "Release do face detector")
        // Retries every second until KitCore.release succeeds, blocking the calling thread; every
        // pass, the successful one included, sleeps one second. Once isReleased is true, a further
        // call returns without releasing.
        while (!isReleased) {
            try {
                KitCore.release()
                isReleased = true
            } catch (e: Exception) {
                Log.d("DEBUG-DETECTOR", "Falha no release")
                Log.d("DEBUG-DETECTOR", e.toString())
            }

            Thread.sleep(1000)
        }

        Log.d("DEBUG-DETECTOR", "Release feito com sucesso")
    }

    fun reinit() {
        var tries = 0
        // Runs only after release and at most once, since tries stops it at 1; if KitCore.init
        // throws, the exception propagates and isReleased stays true.
        while (isReleased && tries < 1) {
            KitCore.init(
                context, AndroidConfig.create()
                    .setNormalMode()
                    .openFunc(AndroidConfig.Func.Detect) // Enable face detection
                    .openFunc(AndroidConfig.Func.Landmark) // Enable landmark extraction
                    .setInputImageFormat(AndroidConfig.ImageFormat.RGBA)
                    .setInputImageSize(inputWidth, inputHeight)
                    .setOutputImageSize(inputWidth, inputHeight)
            )
            isReleased = false
            tries++
        }
    }

    fun detectLargestFace(bitmap: Bitmap): Pair<FaceDetectInfo?, Int> {
        // Converte bitmap para bytes e detecta faces
        val rgbaBytes = ImageUtils.shared.toByteArray(bitmap)
        // Kept in a field because getLandmarks2d later indexes its landmarks with the index
        // returned here.
        faceDetect = Face.detect(rgbaBytes)
        val faceInfos = faceDetect.detectInfos

        var largestFace: FaceDetectInfo? = null
        var largestFaceIndex = -1

        if (faceInfos.isNotEmpty()) {
            for (i in faceInfos.indices) {
                val rect = faceInfos[i]
                // faceMinSize: tamanho mínimo da face relativo à largura da imagem (configurado no Settings)
                Log.d("DETECT", "faceInfos.width =  " + "${rect.width / bitmap.width.toFloat()}" + " / ${settings.faceMinSize}")
                // Keeps faces whose width is at least faceMinSize of the bitmap width: an 80-pixel
                // face in a 512-pixel bitmap gives 0.156, which passes a setting of 0.1.
                if (rect.width / bitmap.width.toFloat() >= settings.faceMinSize) {
                    // A later face replaces the current pick only when it is strictly wider and
                    // taller, so on ties or mixed sizes the earlier face stays.
                    if (largestFace == null || (largestFace.width < rect.width && largestFace.height < rect.height)) {
                        largestFace = rect
                        largestFaceIndex = i
                    }
                }
            }
        }
        // Returns (null, -1) when no face passes the size filter.
        return Pair(largestFace, largestFaceIndex)
    }

    /**
     * Averages two groups of 15 landmarks, indices 118 to 132 and 102 to 116, into [x1, y1, x2,
     * y2]; detectFaceInfo passes this to OpenCVUtils.checkEyeGlass. Needs at least 133 landmarks.
     */
    fun getEyeRegion(landmarks: FaceLandmarkInfo): Array<Float> {
        val eyesRegion = Array<Float>(4) { 0f }
        for (i in eyesRegion.indices) {
            eyesRegion[i] = 0f
        }

        var avg1x = 0f
        var avg1y = 0f
        for (j in 118..132) {
            avg1x = avg1x + landmarks.landmarks[j].X
            avg1y = avg1y + landmarks.landmarks[j].Y
        }
        val count = 15f
        avg1x /= count
        avg1y /= count

        var avg2x = 0f
        var avg2y = 0f
        for (j in 102..116) {
            avg2x = avg2x + landmarks.landmarks[j].X
            avg2y = avg2y + landmarks.landmarks[j].Y
        }

        eyesRegion[0] = avg1x
        eyesRegion[1] = avg1y
        eyesRegion[2] = avg2x / count
        eyesRegion[3] = avg2y / count

        return eyesRegion
    }

    fun getLandmarks2d(i: Int): FaceLandmarkInfo {
        // Get the landmarks of all detected faces
        val landmarks = faceDetect.landmark2d()
        // Return the landmarks of the face at index i
        return landmarks[i]
    }

    fun detectFaceInfo(bitmap: Bitmap): Triple<Rect?, FaceLandmarkInfo?, Boolean> {
        val (face, faceIndex) = detectLargestFace(bitmap)
        Log.d("DETECT", face.toString())

        // face and faceIndex are set together, so a non-null face always comes with a valid index.
        return if (face != null && faceIndex >= 0) {
            val fastFacialLandmarks = getLandmarks2d(faceIndex)

            // Calcula bounds
            val bounds = computeBounds(
                fastFacialLandmarks, bitmap.height, bitmap.width
            )
            // Checa olhos
            val eyeRect = getEyeRegion(fastFacialLandmarks)
            val isEyeGlass = OpenCVUtils.checkEyeGlass(bitmap, eyeRect)
            Log.d("EYE_GLASSES", isEyeGlass.toString())
            Triple(bounds, fastFacialLandmarks, isEyeGlass)
        } else {
            Log.d("NOVA", "Embedding >>> Não detectou um rosto bom")
            Triple(null, null, false)
        }
    }

    //Recuperar os bounds do rosto
    fun computeBounds(faceLandmarks: FaceLandmarkInfo?, imageHeight: Int, imageWidth: Int): Rect {
        // Left, right and bottom are the extreme landmark coordinates, while the top is landmark
        // 18's Y, which the loop never changes. A null faceLandmarks fails at the !! in the loop.
        var xMin = 1000000f
        var xMax = 0f
        var yMin = if (faceLandmarks != null) faceLandmarks.landmarks[18].Y else 1000000f
        var yMax = 0f
        for (i in 0 until faceLandmarks!!.landmarks.size) {
            val x = faceLandmarks.landmarks[i].X
            val y = faceLandmarks.landmarks[i].Y
            xMin = Math.min(xMin, x)
            yMax = Math.max(yMax, y)
            xMax = Math.max(xMax, x)
        }
        // Each edge is truncated to an int and clamped to the image: landmarks spanning x 100.7 to
        // 300.2 give left 100 and right 300.
        xMin = Math.max(xMin.toInt(), 0).toFloat()
        yMin = Math.max(yMin.toInt(), 0).toFloat()
        yMax = Math.min(yMax.toInt(), imageHeight).toFloat()
        xMax = Math.min(xMax.toInt(), imageWidth).toFloat()
        val rect = Rect(xMin.toInt(), yMin.toInt(), xMax.toInt(), yMax.toInt())
        Log.d("BOUNDS", rect.flattenToString())
        return rect
    }
}
