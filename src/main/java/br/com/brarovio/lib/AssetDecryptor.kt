/*
 * Restores a protected file into the app's files directory. decryptAsset returns an existing
 * decrypted copy at once. Otherwise it checks the encrypted file's MD5 against the given checksum,
 * reads the file whole into memory and hands it to decryptToFile. That method runs AES in CBC mode
 * with PKCS5 padding through a CipherInputStream, writes the plaintext to the destination and
 * reports whole-percent progress. Failures that throw an Exception are logged and come back as
 * null rather than as an exception.
 */
package br.com.brarovio.lib

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import app.util.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AssetDecryptor {

  private fun readFileBytes(path: String): ByteArray = File(path).readBytes()


  private fun getPreferences(context: Context) =
    context.getSharedPreferences("br.com.brarovio.lib", Context.MODE_PRIVATE)

  /**
   * Decodes the Base64 literal with NO_WRAP and uses every decoded byte as the AES key, so the
   * literal's decoded length sets the AES key size.
   */
  private fun getAesKey(preferences: SharedPreferences): SecretKey {
    val sharedPrefKey = "AES_KEY_PLACEHOLDER"
    val data = Base64.decode(sharedPrefKey, Base64.NO_WRAP)
    return SecretKeySpec(data, 0, data.size, "AES")
  }

  private fun createCipher(): Cipher {
    return Cipher.getInstance("AES/CBC/PKCS5PADDING")
  }

  private fun decryptToFile(
    key: SecretKey,
    encryptedBytes: ByteArray,
    destFile: File,
    progress: (Int) -> Unit
  ): File? =
    try {
      val cipher = createCipher().apply {
        init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ByteArray(blockSize)))
      }
      CipherInputStream(encryptedBytes.inputStream(), cipher).use { inputStream ->
        FileOutputStream(destFile).use { outputStream ->
          val buffer = ByteArray(128)
          var count: Int
          var totalRead = 0L
          var progressSubtotal = 0
          while (inputStream.read(buffer).also { count = it } >= 0) {
            totalRead += count
            // Progress compares decrypted bytes read with the encrypted size: 640 bytes out of a
            // 1,000-byte input gives 64.
            val p = (100 * totalRead / encryptedBytes.size).toInt()
            if (p % 1 == 0) {
              // report only when the percentage changes
              if (progressSubtotal != p) {
                progress(p)
              }
              progressSubtotal = p
            }
            outputStream.write(buffer, 0, count)
          }
        }
      }

      destFile
    } catch (e: Exception) {
      // Any failure, such as a wrong key or bad padding, is logged and reported as null, and the
      // partly written file goes.
      e.message?.let { Log.d("GCIPHER", "Erro:$it") }
      destFile.delete()
      null
    }

  fun decryptAsset(
    context: Context,
    fileName: String,
    encryptedFileName: String,
    checksum: String,
    status: (Int) -> Unit
  ): File? = try {
      val destPath = "${context.filesDir.absolutePath}/${fileName}"
      val file = File(destPath)

      // An existing destination file is returned unchanged, with no checksum check and no
      // decryption, so the decrypted copy is made only once.
      if (file.exists()) {
        file
      } else {
        val sourcePath = "${context.filesDir.absolutePath}/${encryptedFileName}"
        val inputStream = FileInputStream(sourcePath)
        // The checksum must match the hash string exactly. A missing source file throws here and
        // ends in the outer catch as null.
        if (inputStream.use { FileUtils.md5Hex(it) } != checksum) {
          null
        } else {
          val preferences = getPreferences(context)
          val bytes = readFileBytes(sourcePath)
          // A failed decryption answers null, as a checksum mismatch does.
          decryptToFile(getAesKey(preferences), bytes, file, status)
        }
      }

  } catch (e: Exception) {
    e.message?.let { Log.d("BRAROVIO-E", "Erro:$it") }
    null
  }

}
