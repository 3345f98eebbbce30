/*
 * Keeps up to capacity encoded images; when full, adding drops the most recently added item before
 * appending, so older entries stay. Example: capacity 3 holding [a, b, c], adding d gives [a, b,
 * d].
 */
package model

import android.graphics.Bitmap
import app.imaging.ImageUtils

internal class BitmapBuffer(private val capacity: Int) {
    private val items = ArrayList<Any>()

    fun isEmpty(): Boolean {
        return items.size == 0
    }

    fun isFull(): Boolean {
        return items.size >= capacity
    }

    fun getSize(): Int {
        return items.size
    }

    fun addBitmap(image: Bitmap, orientation: Int) {
        if (isFull()) {
            removeLast()
        }
        items.add(ImageUtils.shared.encodeWithOrientation(image, orientation))
    }

    fun removeLast() {
        items.removeAt(items.lastIndex)
    }

    /**
     * Returns the backing list itself, so callers' changes alter the buffer.
     */
    fun getItems(): ArrayList<Any> {
        return items
    }

    fun clear() {
        items.clear()
    }
}
