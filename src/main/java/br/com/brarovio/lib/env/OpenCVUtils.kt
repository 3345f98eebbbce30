package br.com.brarovio.lib.env

import android.graphics.Bitmap
import app.imaging.ImageUtils
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

abstract class OpenCVUtils {

    /**
     * The 'native-lib' library these functions were declared in is not part of the tree: their
     * bodies are here, in Kotlin, working on ARGB_8888 pixels (luminance 0..255).
     */
    companion object {

        /** Mean luminance of the whole bitmap, 0..255. */
        fun getImageLuminosity(bitmapIn: Bitmap): Double {
            val luma = luminance(bitmapIn)
            return luma.average()
        }

        /**
         * True when the bitmap is (nearly) without colour: on a thumbSize x thumbSize thumbnail, the
         * mean squared deviation of each pixel's channels from the pixel's grey level is at most
         * mseCutoff. adjustColorBias first takes out the image's overall colour cast.
         */
        fun checkGrayscale(bitmapIn: Bitmap,
                           thumbSize: Int,
                           mseCutoff: Int,
                           adjustColorBias: Boolean
        ): Boolean {
            val thumb = scaled(pixels(bitmapIn), bitmapIn.width, bitmapIn.height, thumbSize, thumbSize)
            val bias = DoubleArray(3)
            if (adjustColorBias) {
                val mean = DoubleArray(3)
                for (c in thumb) {
                    mean[0] += (c shr 16 and 0xFF).toDouble()
                    mean[1] += (c shr 8 and 0xFF).toDouble()
                    mean[2] += (c and 0xFF).toDouble()
                }
                for (i in 0..2) mean[i] /= thumb.size
                val grey = mean.average()
                for (i in 0..2) bias[i] = mean[i] - grey
            }
            var sse = 0.0
            for (c in thumb) {
                val ch = doubleArrayOf((c shr 16 and 0xFF).toDouble(), (c shr 8 and 0xFF).toDouble(), (c and 0xFF).toDouble())
                val mu = ch.average()
                for (i in 0..2) {
                    val d = ch[i] - mu - bias[i]
                    sse += d * d
                }
            }
            return sse / (thumbSize * thumbSize) <= mseCutoff
        }

        /**
         * Compares the face crop's mean luminance with that of the frame's border band (edgePercentage
         * of the width and of the height on each side). True when the border is brighter than the
         * face by more than threshold, or, with reverse, when the face is brighter than the border by
         * more than threshold.
         */
        fun checkBrightnessDifference(
            faceCrop: Bitmap,
            originalBitmap: Bitmap,
            reverse: Boolean,
            threshold: Int,
            edgePercentage: Float
        ): Boolean {
            val face = luminance(faceCrop).average()
            val w = originalBitmap.width
            val h = originalBitmap.height
            val luma = luminance(originalBitmap)
            val bx = (w * edgePercentage).toInt().coerceAtLeast(1)
            val by = (h * edgePercentage).toInt().coerceAtLeast(1)
            var sum = 0.0
            var n = 0
            for (y in 0 until h) {
                for (x in 0 until w) {
                    if (x < bx || x >= w - bx || y < by || y >= h - by) {
                        sum += luma[y * w + x]
                        n++
                    }
                }
            }
            val border = sum / n
            val difference = if (reverse) face - border else border - face
            return difference > threshold
        }

        /**
         * Looks for a glasses frame where it crosses the nose bridge, between the two eye centres
         * [x1, y1, x2, y2]: a band of rows there darker than the skin around it by more than a
         * quarter of the skin's luminance.
         */
        fun checkEyeGlass(bitmapIn: Bitmap,
                          eyesLandmarks: Array<Float>): Boolean {
            val w = bitmapIn.width
            val h = bitmapIn.height
            val luma = luminance(bitmapIn)
            val (x1, y1, x2, y2) = eyesLandmarks
            val d = Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
            val midY = (y1 + y2) / 2
            val left = (min(x1, x2) + 0.3f * d).toInt().coerceIn(0, w)
            val right = (maxOf(x1, x2) - 0.3f * d).toInt().coerceIn(0, w)
            val top = (midY - 0.25f * d).toInt().coerceIn(0, h)
            val bottom = (midY + 0.15f * d).toInt().coerceIn(0, h)
            if (right - left < 2 || bottom - top < 3) return false
            val rows = DoubleArray(bottom - top) { r ->
                var s = 0.0
                for (x in left until right) s += luma[(top + r) * w + x]
                s / (right - left)
            }
            val sorted = rows.sorted()
            val median = sorted[sorted.size / 2]
            return median - sorted[0] > 0.25 * median
        }

        /**
         * Turns the bitmap around the midpoint of the eyes [x1, y1, x2, y2] so that the eye line is
         * level, then crops the box given as [top, left, bottom, right] (kept inside the bitmap).
         */
        fun getAlignedFace(
            bitmapIn: Bitmap,
            eyesLandmarks: Array<Float>,
            detectionBoundingBox: Array<Int>): Bitmap {
            val w = bitmapIn.width
            val h = bitmapIn.height
            val src = pixels(bitmapIn)
            val (x1, y1, x2, y2) = eyesLandmarks
            val angle = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
            val cx = (x1 + x2) / 2.0
            val cy = (y1 + y2) / 2.0
            val top = detectionBoundingBox[0].coerceIn(0, h - 1)
            val left = detectionBoundingBox[1].coerceIn(0, w - 1)
            val bottom = detectionBoundingBox[2].coerceIn(top + 1, h)
            val right = detectionBoundingBox[3].coerceIn(left + 1, w)
            val ow = right - left
            val oh = bottom - top
            val c = cos(angle)
            val s = sin(angle)
            val out = IntArray(ow * oh)
            for (y in 0 until oh) {
                for (x in 0 until ow) {
                    // the level output point, turned back by the eye line's angle into the source
                    val dx = left + x - cx
                    val dy = top + y - cy
                    val sx = cx + dx * c - dy * s
                    val sy = cy + dx * s + dy * c
                    out[y * ow + x] = if (sx < -0.5 || sy < -0.5 || sx > w - 0.5 || sy > h - 0.5) {
                        0xFF000000.toInt()
                    } else ImageUtils.shared.bilinear(src, w, h, sx.toFloat(), sy.toFloat())
                }
            }
            return Bitmap.createBitmap(out, ow, oh, Bitmap.Config.ARGB_8888)
        }

        /** Variance of the 3x3 Laplacian of the luminance: low for a blurred image. */
        fun getLaplacianVariance(bitmapIn: Bitmap) : Double {
            val w = bitmapIn.width
            val h = bitmapIn.height
            if (w < 3 || h < 3) return 0.0
            val luma = luminance(bitmapIn)
            var sum = 0.0
            var sumSq = 0.0
            var n = 0
            for (y in 1 until h - 1) {
                for (x in 1 until w - 1) {
                    val i = y * w + x
                    val lap = luma[i - 1] + luma[i + 1] + luma[i - w] + luma[i + w] - 4 * luma[i]
                    sum += lap
                    sumSq += lap * lap
                    n++
                }
            }
            val mean = sum / n
            return sumSq / n - mean * mean
        }

        /** Scales bitmapIn over the size x size top-left square of bitmapOut (bilinear). */
        fun resize(bitmapIn: Bitmap, bitmapOut: Bitmap, size: Int) {
            val ow = min(size, bitmapOut.width)
            val oh = min(size, bitmapOut.height)
            val out = scaled(pixels(bitmapIn), bitmapIn.width, bitmapIn.height, ow, oh)
            bitmapOut.setPixels(out, 0, ow, 0, 0, ow, oh)
        }

        private fun pixels(bitmap: Bitmap): IntArray {
            val px = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return px
        }

        private fun luminance(bitmap: Bitmap): DoubleArray {
            val px = pixels(bitmap)
            return DoubleArray(px.size) { i ->
                val c = px[i]
                0.299 * (c shr 16 and 0xFF) + 0.587 * (c shr 8 and 0xFF) + 0.114 * (c and 0xFF)
            }
        }

        private fun scaled(src: IntArray, w: Int, h: Int, ow: Int, oh: Int): IntArray {
            val sx = w.toFloat() / ow
            val sy = h.toFloat() / oh
            return IntArray(ow * oh) { i ->
                ImageUtils.shared.bilinear(src, w, h, (i % ow + 0.5f) * sx - 0.5f, (i / ow + 0.5f) * sy - 0.5f)
            }
        }
    }
}
