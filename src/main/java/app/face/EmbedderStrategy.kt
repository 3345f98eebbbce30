package app.face

import android.content.Context
import android.graphics.Bitmap

/**
 * Selects the face embedder (EmbedderIR50, the only one in the library) and gives its files,
 * checksums and threshold under the names the weights download, the install check and the
 * recognizer read.
 */
class EmbedderStrategy private constructor(context: Context) {

    val embedder = Embedder(context.applicationContext ?: context)

    /**
     * Reads through to the embedder each time, so a model that was missing is loaded once it is
     * installed (EmbedderIR50.getOrCreate retries until it is).
     */
    class Embedder(private val context: Context) {
        private val model: FeatureModel
            get() = EmbedderIR50.getOrCreate(context)

        /** The decrypted model, in the app's files directory; with a leading slash, as the install check appends it. */
        val modelFileName: String get() = "/" + model.modelName
        val decryptedName: String get() = model.modelName
        /** The encrypted file the download writes. */
        val encryptedName: String get() = model.labelFilename
        val url: String get() = model.webPath
        /** MD5 of the decrypted model. */
        val modelHash: String get() = model.outputName
        val checksum: String get() = model.outputName
        /** MD5 of the encrypted file. */
        val encryptedChecksum: String get() = model.label
        val version: String get() = model.inputName
        val embedderType: String get() = model.inputName
        val inputName: String get() = model.inputName
        val threshold: Float get() = model.threshold

        fun extractFeatures(bitmap: Bitmap): DoubleArray? = model.extractFeatures(bitmap)

        /** Frees the interpreter. */
        fun release() = model.unload()

        /** Deletes the installed model (a new one is downloaded) and frees the interpreter. */
        fun reset() {
            model.initialize()
            model.unload()
        }

        /** Reads the precision setting again. */
        fun refresh() = model.load()
    }

    companion object {
        private var instance: EmbedderStrategy? = null

        fun selectEmbedder(context: Context): EmbedderStrategy {
            if (instance == null) {
                instance = EmbedderStrategy(context)
            }
            return instance!!
        }

        fun getInstance(context: Context): EmbedderStrategy = selectEmbedder(context)
    }
}
