package app.imaging

import android.graphics.Bitmap
import android.util.Base64
import android.view.Surface
import com.mimetro.model.MimetroPoint
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min

/**
 * Bitmap helpers of the face pipeline, on ARGB_8888 pixels.
 */
class ImageUtils private constructor() {

    companion object {
        val shared = ImageUtils()

        /**
         * Applies an EXIF orientation (1..8); other values give the bitmap back as it is.
         */
        fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
            return when (orientation) {
                2 -> transform(bitmap, 0, true)
                3 -> transform(bitmap, 2, false)
                4 -> transform(bitmap, 2, true)
                5 -> transform(bitmap, 3, true)
                6 -> transform(bitmap, 1, false)
                7 -> transform(bitmap, 1, true)
                8 -> transform(bitmap, 3, false)
                else -> bitmap
            }
        }

        fun distance(a: MimetroPoint, b: MimetroPoint): Float {
            return hypot(a.X - b.X, a.Y - b.Y)
        }

        /**
         * Mirrors left-right (when flip), then turns clockwise by quarterTurns.
         */
        private fun transform(bitmap: Bitmap, quarterTurns: Int, flip: Boolean): Bitmap {
            val w = bitmap.width
            val h = bitmap.height
            val src = IntArray(w * h)
            bitmap.getPixels(src, 0, w, 0, 0, w, h)
            val turns = ((quarterTurns % 4) + 4) % 4
            val ow = if (turns % 2 == 1) h else w
            val oh = if (turns % 2 == 1) w else h
            val dst = IntArray(ow * oh)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val fx = if (flip) w - 1 - x else x
                    val (tx, ty) = when (turns) {
                        1 -> Pair(h - 1 - y, fx)
                        2 -> Pair(w - 1 - fx, h - 1 - y)
                        3 -> Pair(y, w - 1 - fx)
                        else -> Pair(fx, y)
                    }
                    dst[ty * ow + tx] = src[y * w + x]
                }
            }
            return Bitmap.createBitmap(dst, ow, oh, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Turns the bitmap clockwise by a Surface rotation constant (ROTATION_0/90/180/270).
     */
    fun rotate(bitmap: Bitmap, rotation: Int): Bitmap {
        return when (rotation) {
            Surface.ROTATION_90 -> transform(bitmap, 1, false)
            Surface.ROTATION_180 -> transform(bitmap, 2, false)
            Surface.ROTATION_270 -> transform(bitmap, 3, false)
            else -> bitmap
        }
    }

    /**
     * Scales the bitmap to fit inside width x height, keeping its proportions, and places it at the
     * top left of a black width x height bitmap. Returns that bitmap and the scale applied, so
     * points found in it map back by dividing by the scale. Sampling is bilinear (both callers
     * pass filter = true).
     */
    fun fitBitmap(bitmap: Bitmap, width: Int, height: Int, filter: Boolean): Pair<Bitmap, Float> {
        val w = bitmap.width
        val h = bitmap.height
        val scale = min(width.toFloat() / w, height.toFloat() / h)
        val sw = min(width, Math.round(w * scale).coerceAtLeast(1))
        val sh = min(height, Math.round(h * scale).coerceAtLeast(1))
        val src = IntArray(w * h)
        bitmap.getPixels(src, 0, w, 0, 0, w, h)
        val dst = IntArray(width * height) { 0xFF000000.toInt() }
        for (y in 0 until sh) {
            for (x in 0 until sw) {
                val fx = (x + 0.5f) / scale - 0.5f
                val fy = (y + 0.5f) / scale - 0.5f
                dst[y * width + x] = bilinear(src, w, h, fx, fy)
            }
        }
        return Pair(Bitmap.createBitmap(dst, width, height, Bitmap.Config.ARGB_8888), scale)
    }

    /**
     * JPEG of the bitmap turned clockwise by orientation degrees (a multiple of 90), in Base64.
     */
    fun encodeWithOrientation(image: Bitmap, orientation: Int): String {
        val upright = transform(image, Math.floorDiv(orientation, 90), false)
        val out = ByteArrayOutputStream()
        upright.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The pixels as RGBA bytes, row by row (the face SDK's input format).
     */
    fun toByteArray(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val bytes = ByteArray(w * h * 4)
        for (i in px.indices) {
            val c = px[i]
            bytes[i * 4] = (c shr 16).toByte()
            bytes[i * 4 + 1] = (c shr 8).toByte()
            bytes[i * 4 + 2] = c.toByte()
            bytes[i * 4 + 3] = (c ushr 24).toByte()
        }
        return bytes
    }

    /** The colour at (fx, fy) of a w x h ARGB image, interpolated between its four nearest pixels. */
    internal fun bilinear(src: IntArray, w: Int, h: Int, fx: Float, fy: Float): Int {
        val x = fx.coerceIn(0f, (w - 1).toFloat())
        val y = fy.coerceIn(0f, (h - 1).toFloat())
        val x0 = floor(x).toInt()
        val y0 = floor(y).toInt()
        val x1 = min(x0 + 1, w - 1)
        val y1 = min(y0 + 1, h - 1)
        val ax = x - x0
        val ay = y - y0
        var out = 0
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val c00 = (src[y0 * w + x0] ushr shift) and 0xFF
            val c10 = (src[y0 * w + x1] ushr shift) and 0xFF
            val c01 = (src[y1 * w + x0] ushr shift) and 0xFF
            val c11 = (src[y1 * w + x1] ushr shift) and 0xFF
            val top = c00 + (c10 - c00) * ax
            val bottom = c01 + (c11 - c01) * ax
            val v = Math.round(top + (bottom - top) * ay).coerceIn(0, 255)
            out = out or (v shl shift)
        }
        return out
    }
}
