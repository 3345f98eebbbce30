/*
 * Checks the Kotlin image routines of OpenCVUtils on small bitmaps built pixel by pixel, so each
 * expected value can be worked out by hand. Each test builds ARGB bitmaps through the bitmap
 * helper and passes them to one or two routines. It then asserts an exact number, or which side of
 * a bound the result falls on, or whether a flag is true or false. The class runs in Robolectric's
 * native graphics mode, so pixel reads, scaling and rotation are done by real native graphics
 * code.
 */
package br.com.brarovio.lib.env

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Kotlin bodies of OpenCVUtils' functions on small bitmaps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OpenCVUtilsTest {
    /**
     * Opaque ARGB colours; toInt keeps the bit pattern, since these hex literals are Long values
     * above Int.MAX_VALUE.
     */
    private val black = 0xFF000000.toInt()
    private val white = 0xFFFFFFFF.toInt()
    private val skin = 0xFFE0AC8C.toInt()

    /**
     * Fills the array in row-major order, so index it maps to x = it % w and y = it / w; on a
     * 4-wide bitmap, index 6 is pixel (2, 1).
     */
    private fun bitmap(w: Int, h: Int, pixel: (Int, Int) -> Int): Bitmap =
        Bitmap.createBitmap(IntArray(w * h) { pixel(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)

    /**
     * The low byte is the blue channel, which equals every channel on the grey pixels these tests
     * read back.
     */
    private fun Bitmap.luma(x: Int, y: Int) = getPixel(x, y) and 0xFF

    @Test
    fun luminosityAndSharpness() {
        val halves = bitmap(4, 4) { x, _ -> if (x < 2) black else white }
        // Eight pixels at 0 and eight at 255 average to 127.5.
        assertEquals(127.5, OpenCVUtils.getImageLuminosity(halves), 0.01)
        // A single flat colour gives a Laplacian of zero everywhere, so its variance is zero.
        assertEquals(0.0, OpenCVUtils.getLaplacianVariance(bitmap(8, 8) { _, _ -> skin }), 1e-9)
        // The checkerboard swaps between 0 and 255 at every step, so the Laplacian is large
        // everywhere; only a lower bound is asserted.
        assertTrue(OpenCVUtils.getLaplacianVariance(bitmap(8, 8) { x, y -> if ((x + y) % 2 == 0) black else white }) > 1000)
    }

    @Test
    fun grayscaleAgainstTheCutoff() {
        // Both greys (0x40 and 0xC0) have equal channels, while pure red and pure green do not;
        // the other arguments stay the same across these calls.
        assertTrue(OpenCVUtils.checkGrayscale(bitmap(16, 16) { x, _ -> if (x < 8) 0xFF404040.toInt() else 0xFFC0C0C0.toInt() }, 8, 62, true))
        assertFalse(OpenCVUtils.checkGrayscale(bitmap(16, 16) { x, _ -> if (x < 8) 0xFFFF0000.toInt() else 0xFF00FF00.toInt() }, 8, 62, true))
        // one colour cast over the whole image is taken out only with adjustColorBias
        val tinted = bitmap(16, 16) { _, _ -> 0xFFC08040.toInt() }
        assertTrue(OpenCVUtils.checkGrayscale(tinted, 8, 62, true))
        assertFalse(OpenCVUtils.checkGrayscale(tinted, 8, 62, false))
    }

    @Test
    fun brightnessDifferenceBetweenFaceAndBorder() {
        val dark = bitmap(10, 10) { _, _ -> 0xFF202020.toInt() }
        val bright = bitmap(10, 10) { _, _ -> 0xFFE0E0E0.toInt() }
        // A 30 by 30 dark square (rows and columns 10 to 39, grey 0x20) inside a white border.
        val backlit = bitmap(50, 50) { x, y -> if (x in 10..39 && y in 10..39) 0xFF202020.toInt() else white }
        assertTrue(OpenCVUtils.checkBrightnessDifference(dark, backlit, false, 50, 0.1f))
        // The inputs are the same as in the line above; only the boolean turns the result from
        // true to false.
        assertFalse(OpenCVUtils.checkBrightnessDifference(dark, backlit, true, 50, 0.1f))
        // The bright face (0xE0 = 224) is set against an all-black frame, with 40 in place of 50.
        assertTrue(OpenCVUtils.checkBrightnessDifference(bright, bitmap(50, 50) { _, _ -> black }, true, 40, 0.1f))
    }

    @Test
    fun glassesBarBetweenTheEyes() {
        // Two eye points, (20, 30) and (60, 30), on one level line.
        val eyes = arrayOf(20f, 30f, 60f, 30f)
        assertFalse(OpenCVUtils.checkEyeGlass(bitmap(80, 60) { _, _ -> skin }, eyes))
        // A black band on rows 27 to 29 runs the full width, so it crosses the line between the
        // eyes at y = 30.
        assertTrue(OpenCVUtils.checkEyeGlass(bitmap(80, 60) { _, y -> if (y in 27..29) black else skin }, eyes))
    }

    @Test
    fun alignedFaceHasTheEyeLineLevelAndTheBoxSize() {
        // a white 3x3 dot on the 45 degree eye line, 10 px from the eyes' midpoint (30, 30)
        val tilted = bitmap(60, 60) { x, y -> if (x in 36..38 && y in 36..38) white else black }
        // The eye line runs at 45 degrees from (20, 20) to (40, 40). The dot at (37, 37) lies 7
        // times root 2, about 9.9 px, from the midpoint along that line. Once the line is level,
        // the dot lands near (40, 30) and its old spot turns dark.
        val aligned = OpenCVUtils.getAlignedFace(tilted, arrayOf(20f, 20f, 40f, 40f), arrayOf(0, 0, 60, 60))
        assertEquals(60, aligned.width)
        assertTrue(aligned.luma(40, 30) > 128)
        assertTrue(aligned.luma(37, 37) < 128)

        val crop = OpenCVUtils.getAlignedFace(tilted, arrayOf(20f, 20f, 40f, 40f), arrayOf(10, 5, 50, 25))
        // The width 20 comes from the second and fourth box entries (25 - 5), and the height 40
        // from the first and third (50 - 10).
        assertEquals(20, crop.width)
        assertEquals(40, crop.height)
    }

    @Test
    fun resizeScalesIntoTheGivenBitmap() {
        val out = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // Writes into the given 2 by 2 bitmap; the left half of the 8 by 8 source is black and the
        // right half white, so each output column keeps one colour.
        OpenCVUtils.resize(bitmap(8, 8) { x, _ -> if (x < 4) black else white }, out, 2)
        assertEquals(0, out.luma(0, 1))
        assertEquals(255, out.luma(1, 1))
    }
}
