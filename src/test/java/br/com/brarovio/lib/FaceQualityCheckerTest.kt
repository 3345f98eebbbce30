/*
 * Checks FaceQualityChecker's advice on 200x200 bitmaps and hand-placed landmarks. analyzeFace
 * answers null for a face it accepts and an advice string otherwise. It checks sharpness and the
 * size of the face box, and with includeAllChecks it also checks head turn, eye level and closed
 * eyes. checkFaceTurned is called on its own once liveness is enabled.
 */
package br.com.brarovio.lib

import android.graphics.Bitmap
import android.graphics.Rect
import com.mimetro.face.FaceLandmarkInfo
import com.mimetro.model.MimetroPoint
import model.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** FaceQualityChecker's verdicts on frames and landmarks built here (200x200 frames). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceQualityCheckerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val checker = FaceQualityChecker(context)
    private val face = Rect(50, 50, 150, 150)

    private fun frame(pixel: (Int, Int) -> Int): Bitmap {
        // Index i maps to x = i % 200 and y = i / 200, so pixel is called once for each pixel, row
        // by row.
        val px = IntArray(200 * 200) { pixel(it % 200, it / 200) }
        return Bitmap.createBitmap(px, 200, 200, Bitmap.Config.ARGB_8888)
    }

    /**
     * A one-pixel black and white checkerboard, in which every horizontal or vertical neighbour
     * differs, so the frame gets no blur advice.
     */
    private val sharp = frame { x, y -> if ((x + y) % 2 == 0) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }

    /** A level, frontal face: p4/p32 and p118/p102 mirror each other around x = 100. */
    private fun landmarks(eyesClosed: Float = 0f) = FaceLandmarkInfo().apply {
        // All 134 points start at the centre (100, 100), and only the four set below are moved.
        landmarks = MutableList(134) { MimetroPoint(100f, 100f) }
        landmarks[4] = MimetroPoint(60f, 150f)
        landmarks[32] = MimetroPoint(140f, 150f)
        landmarks[118] = MimetroPoint(80f, 90f)
        landmarks[102] = MimetroPoint(120f, 90f)
        leftEyeClose = eyesClosed
        rightEyeClose = eyesClosed
    }

    /**
     * Eye positions given as x1, y1, x2, y2, both at y = 90, which is where points 118 and 102
     * sit.
     */
    private val level = arrayOf(80f, 90f, 120f, 90f)

    @Test
    fun blurredFaceGetsBlurAdviceAndSharpOnePasses() {
        // A uniform grey frame has no edges, so the face reads as blurred.
        val flat = frame { _, _ -> 0xFF808080.toInt() }
        assertEquals(context.getString(R.string.advice_blurry_face), checker.analyzeFace(face, flat, landmarks(), level))
        assertNull(checker.analyzeFace(face, sharp, landmarks(), level))
    }

    @Test
    fun faceTooFarOrTooClose() {
        // A 20-pixel box is too small and a 190-pixel box too large, while the 100-pixel face
        // passes.
        assertEquals(context.getString(R.string.advice_face_distant), checker.analyzeFace(Rect(90, 90, 110, 110), sharp, landmarks(), level))
        assertEquals(context.getString(R.string.advice_face_close), checker.analyzeFace(Rect(5, 5, 195, 195), sharp, landmarks(), level))
    }

    @Test
    fun allChecksFindTurnedFaceUncenteredEyesAndClosedEyes() {
        assertNull(checker.analyzeFace(face, sharp, landmarks(), level, includeAllChecks = true))

        // Moving point 102 to (100, 60) breaks its mirror image of point 118 around x = 100.
        val turned = landmarks().apply { landmarks[102] = MimetroPoint(100f, 60f) }
        assertEquals(context.getString(R.string.advice_face_turned), checker.analyzeFace(face, sharp, turned, level, includeAllChecks = true))

        // Eyes at y = 80 and y = 100 are no longer level.
        val tilted = arrayOf(80f, 80f, 120f, 100f)
        assertEquals(context.getString(R.string.eyes_not_centered), checker.analyzeFace(face, sharp, landmarks(), tilted, includeAllChecks = true))

        // Setting both eye-closed values to 0.95 gives the closed-eyes advice.
        assertEquals(context.getString(R.string.advice_closed_eyes), checker.analyzeFace(face, sharp, landmarks(0.95f), level, includeAllChecks = true))
    }

    @Test
    fun withLivenessTheFaceMustAlsoBeNearTheCentre() {
        Settings(context).isLivenessEnabled = true
        // This box is centred on (50, 50) instead of the frame's centre (100, 100), and with the
        // same landmarks the centred face gets no advice.
        val offCentre = Rect(0, 0, 100, 100)
        assertEquals(context.getString(R.string.advice_face_turned), checker.checkFaceTurned(landmarks().landmarks, sharp, 0.07f, offCentre, 0.1f))
        assertNull(checker.checkFaceTurned(landmarks().landmarks, sharp, 0.07f, face, 0.1f))
    }
}
