/*
 * Draws face landmark points over a camera image as line segments, mapping image coordinates to
 * view coordinates. A caller sets the mapping with setViewTransform or setDrawParams, then assigns
 * landmarks, whose setter calls invalidate so that onDraw runs. onDraw fills the shared pts
 * buffer, draws it and clears it, while partOfDraw counts redraws.
 */
package br.com.brarovio.lib.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import br.com.brarovio.lib.R
import com.mimetro.model.MimetroPoint

class LandmarksView : View {


    private var lensFacing = 0
    /**
     * Because scale starts at 0 and lensFacing at 0, landmarks drawn before any setDrawParams call
     * all land at (canvas width, imageOffsetY).
     */
    private var scale = 0f
    private var croppedHeight = 0f
    private var imageOffsetY = 0
    private lateinit var paintLandmark: Paint
    private lateinit var paint: Paint
    var landmarks: List<MimetroPoint>? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * The other constructors delegate here, so every view gets its paints.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initPaints(context)
    }

    constructor(context: Context) : this(context, null) {
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
    }

    val pts = arrayListOf<Float>()
    /**
     * Starting at 1, the counter runs 1, 2, 3, 0, so the first two redraws draw lines and the next
     * two do not.
     */
    var partOfDraw = 1

    private fun initPaints(context: Context) {
        paintLandmark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.colorLandmark)
            style = Paint.Style.STROKE
            strokeWidth = 5f
        }
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            style = Paint.Style.STROKE
            strokeWidth = 5f
        }
    }

    override fun onDraw(canvas: Canvas) {
        landmarks?.let {
            try {
                for (i in 0..it.size - 1) {
                    // Points 179 and 180 are left out of the drawing
                    if (i != 179 && i != 180) {
                        // Lens facing 0 is the front camera, whose image is mirrored
                        val x = if (lensFacing == 0) {
                            canvas.width - it[i].X * scale
                        } else {
                            (it[i].X * scale)
                        }
                        // croppedHeight is added in image units before scaling and imageOffsetY in
                        // view pixels after it: Y 50, croppedHeight 10, scale 2 and offset 20 give
                        // 140.
                        val y = (it[i].Y + croppedHeight) * scale + imageOffsetY
                        pts.add(x)
                        pts.add(y)
                    }
                }

                // Landmarks are drawn on two of every four frames
                if (partOfDraw == 0 || partOfDraw == 1) {
                    // The first point is skipped and each following group of four floats draws one
                    // separate segment, joining the second point to the third, the fourth to the
                    // fifth, and so on.
                    canvas.drawLines(pts.toFloatArray(), 2, pts.size - 2, paintLandmark)
                }
                pts.clear()
                if (partOfDraw == 3) {
                    partOfDraw = 0
                } else {
                    partOfDraw += 1
                }
            } catch (e: java.lang.Exception) {
                Log.e("FACELIB", "Landmarks not drawn", e)
                pts.clear()
            }
        }

    }

    /**
     * This only stores the values; nothing redraws until invalidate runs, for example on the next
     * landmarks assignment.
     */
    fun setDrawParams(
        newScale: Float,
        newCroppedHeight: Float,
        lensFacing: Int,
        newImageOffsetY: Int
    ) {
        scale = newScale
        croppedHeight = newCroppedHeight
        this.lensFacing = lensFacing
        imageOffsetY = newImageOffsetY
    }

    fun setViewTransform(
        viewWidth: Int,
        viewHeight: Int,
        imageWidth: Int,
        imageHeight: Int,
        lensFacing: Int,
        croppedHeight: Float
    ) {
        val newScale = viewWidth.toFloat() / imageWidth
        // The displayed image height is taken as 4/3 of the view width and centred vertically: a
        // 1080 by 1920 view gives (1920 - 1440) / 2 = 240 pixels.
        val newImageOffsetY = (viewHeight - viewWidth * 4 / 3) / 2
        setDrawParams(newScale, croppedHeight, lensFacing, newImageOffsetY)
    }

}
