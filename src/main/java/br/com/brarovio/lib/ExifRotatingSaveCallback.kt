package br.com.brarovio.lib

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import app.imaging.ImageUtils
import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import java.io.File
import java.io.FileOutputStream

class ExifRotatingSaveCallback(private val startTime: Long, private val file: File, private val fragment: CameraFragment) : ImageCapture.OnImageSavedCallback {
    override fun onError(exception: ImageCaptureException) {
        Log.e("BRAROVIO-E", exception.message, exception)

        return fragment.onSavedImage(null, exception)
    }

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        Log.d("BRAROVIO TIME", "1 >>>>>> " + (System.currentTimeMillis() - startTime))
        // The cast throws if the file has no IFD0 directory.
        val exif = ImageMetadataReader.readMetadata(file)
            .getFirstDirectoryOfType(ExifIFD0Directory::class.java) as ExifIFD0Directory

        // Read the current orientation from the Exif tags
        val orientation: Int = if (exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
                                        // A missing tag yields 0, which falls outside 2..8 and
                                        // skips rotation.
                                        exif.getInt(ExifIFD0Directory.TAG_ORIENTATION) else 0

        // If it doesn't need to be rotated, do not continue for performance
        if (orientation in 2 until 9) {
            // EXIF orientation 1 is upright; 2..8 need a flip or rotation. The file is overwritten
            // with re-encoded pixels, and Bitmap.compress writes no EXIF, so the tag is dropped.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)

            // Read the image from disk, and rotate it with an utility function
            val rotatedBitmap = ImageUtils.applyExifOrientation(bitmap!!, orientation)

            // Save to disk
            FileOutputStream(file).use { outputStream ->
                rotatedBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            }

            // Recycle the bitmap
            rotatedBitmap?.recycle()
            Log.d("BRAROVIO TIME", "2 >>>>>> " + (System.currentTimeMillis() - startTime))
        }

        // Reached with the same file whether or not it was rewritten.
        fragment.onSavedImage(file, null)
    }

}
