/*
 * Shared helpers: hashing streams with MD5, checking that the embedder and liveness model files
 * under context.filesDir exist and match their expected hashes, converting JSON arrays, building
 * result Bundles and rounding a millisecond ratio. validateInstallFiles relies on md5Hex, and the
 * other helpers stand alone. items and sharedPath are mutable globals held in this object.
 */
package app.util

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.face.EmbedderStrategy
import app.face.LivenessCnn
import model.Settings
import org.json.JSONArray
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

object FileUtils {
    var sharedPath: String? = null
    val items = ArrayList<model.Person>()

    private val HEX_DIGITS = "0123456789abcdef".toCharArray()

    /**
     * Reads the stream in 1024-byte chunks until read returns -1, then writes the 16-byte digest
     * as 32 lowercase hex characters, high nibble first, so byte 0xA5 becomes "a5". The caller
     * must close the stream.
     */
    fun md5Hex(inputStream: InputStream): String {
        val buffer = ByteArray(1024)
        val md = MessageDigest.getInstance("MD5")
        var read = inputStream.read(buffer)
        while (read != -1) {
            md.update(buffer, 0, read)
            read = inputStream.read(buffer)
        }

        val raw = md.digest()
        val hex = StringBuilder(raw.size * 2)

        for (i in raw.indices) {
            val b = raw[i]
            hex.append(HEX_DIGITS[b.toInt() shr 4 and 0x0F])
            hex.append(HEX_DIGITS[b.toInt() and 0x0F])
        }

        return hex.toString()
    }

    fun deleteFile(path: String) {
        val file = File(path)
        // Logs whether File.delete succeeded; a missing path logs false and throws nothing.
        Log.d("TAG", "Deleted:" + file.delete())
    }

    // Return the validation status
    fun validateInstallFiles(context: Context): Int {
        // Returns 1 when a model file is missing and 2 when its MD5 differs from the expected
        // hash. It returns 3 when liveness is off or when both files pass. The embedder is checked
        // first, so its failure hides the liveness result.
        val embedderStrategy = EmbedderStrategy.selectEmbedder(context)

        val embedderPath = context.filesDir.absolutePath + embedderStrategy.embedder.modelFileName
        val embedderFile = File(embedderPath)
        if (!embedderFile.exists()) {
            return 1
        } else {
            if (FileInputStream(embedderPath).use { md5Hex(it) } != embedderStrategy.embedder.modelHash) {
                return 2
            }
        }

        val settings = Settings(context)
        // Both flags are force-unwrapped, so a null setting throws NullPointerException here.
        if (!settings.isActiveLivenessEnabled!! && !settings.isLivenessEnabled!!) {
            return 3
        }

        val livenessCnn = LivenessCnn.getOrCreate(context)

        val livenessPath = context.filesDir.absolutePath + livenessCnn.getModelFilePath()
        val livenessFile = File(livenessPath)
        if (!livenessFile.exists()) {
            return 1
        } else {
            if (FileInputStream(livenessPath).use { md5Hex(it) } != livenessCnn.getModelHash()) {
                return 2
            }
        }

        return 3

    }

    fun toDoubleArray(outerArray: JSONArray): DoubleArray {
        val result = DoubleArray(outerArray.length())
        for (i in 0 until outerArray.length()) {
            result[i]  = outerArray.getDouble(i)
        }
        return result
    }

    fun buildResultBundle(
            code: Int,
            status: String,
            message: String? = null
    ): Bundle {
        val resultBundle = Bundle()
        resultBundle.putInt("code", code)
        resultBundle.putString("status", status)

        if (message != null)
            resultBundle.putString("message", message)

        return resultBundle
    }

    // Floor-divides numerator by denominator; with round, adds the floor remainder divided by half the denominator,
    // then scales back by the denominator and divides by 1000
    fun roundedRatio(numerator: Long, denominator: Long, round: Boolean = true): Float {
        val ratio: Float
        val result = numerator.floorDiv(denominator)
        val remainder = numerator % denominator

        // For example, 1500/1000 gives result 1 and remainder 500, so shifted is 1+500/500=2 and
        // the ratio is 2000/1000=2.0. With 1400 the sum is 1+400/500=1, giving 1.0. The masked
        // term adds the denominator only when a nonzero remainder's sign differs from the
        // denominator's. A denominator below 2 makes the division throw ArithmeticException.
        val shifted = if (round) result + (remainder.plus((denominator.xor(remainder).and((-remainder).or(remainder)) shr 63 and denominator)) / (denominator / 2))
        else result

        val multScale = shifted.times(denominator)
        ratio = multScale.toFloat() / 1000

        return ratio
    }
}
