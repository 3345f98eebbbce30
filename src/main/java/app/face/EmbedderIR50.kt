/*
 * Turns a face bitmap into a 512-value embedding, using a TensorFlow Lite model read from the
 * app's files directory. A companion singleton hands out one instance. The shared isInitialized
 * flag is set by loadModel and cleared by close, and it decides both whether getOrCreate builds a
 * fresh instance and whether extractFeatures runs. An embedding passes through runModel, which
 * resizes the image to 112x112 and scales pixels to -1..1, and then through normalize, which
 * scales the vector to unit length. The threshold comes from the saved precision setting, mapped
 * through RestrictLevel.
 */
package app.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import app.util.FileUtils
import br.com.brarovio.lib.env.OpenCVUtils
import model.Settings
import java.io.File
import java.io.IOException
import java.math.RoundingMode
import java.nio.MappedByteBuffer
import kotlin.math.pow
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class EmbedderIR50 private constructor(context: Context, numThreads: Int = 2) : FeatureModel {

    /**
     * Checks the companion flag rather than this instance's interpreter, so it returns null after
     * any close or failed load.
     */
    override fun extractFeatures(bitmap: Bitmap): DoubleArray? {
        if (Companion.isInitialized) {
            return this.embed(bitmap)
        }

        Log.d("EMBEDDER", " O embedder não está inicializado")
        return null
    }

    companion object {
        private var instance: EmbedderIR50? = null
        private var isInitialized = false

        fun getOrCreate(context: Context): EmbedderIR50 {
            // A failed model load leaves isInitialized false, so each later call builds a new
            // instance until loading succeeds.
            if (instance == null || !isInitialized) {
                instance = EmbedderIR50(context)
                Log.d("NOVALIB", "Embedder iniciado")
            }

            return instance!!
        }
    }

    private var interpreter: Interpreter? = null
    private var gpuDelegate: GpuDelegate? = null
    private var modelBuffer: MappedByteBuffer? = null

    private val inputWidth: Int = 112
    private val inputHeight: Int = 112

    private val mean = floatArrayOf(0.5f, 0.5f, 0.5f)
    private val std = floatArrayOf(0.5f, 0.5f, 0.5f)

    private var outputBuffer: TensorBuffer = TensorBuffer.createFixedSize(intArrayOf(1,512), DataType.FLOAT32)
    private var inputImage: TensorImage = TensorImage(DataType.FLOAT32)

    /**
     * The two NormalizeOps map each channel first to 0..1 and then to (x-0.5)/0.5, so a channel
     * value of 255 becomes 1.0 and 0 becomes -1.0.
     */
    private var imageProcessor: ImageProcessor = ImageProcessor.Builder()
        .add(NormalizeOp(0f, 255f))
        .add(NormalizeOp(mean, std))
        .build()

    private var modelPath = ""

    private val settings: Settings = Settings(context);

    override var threshold: Float = RestrictLevel.DEFAULT.threshold
    private val faceSize: Int = 160
    override val modelName: String = "ir50_translated_default.tflite"
    override val path: String = "/${modelName}"
    override val webPath: String = "https://nova.example/face_embedder.tflite.c5"
    override val label: String = "0c7ba59c9d0ec58d7ca8961d2cedaaf8"
    override val labelFilename: String = "face_embedder.tflite.c5"
    override val inputName: String = "v3"
    override val outputName: String = "71b4144b8fa83959d63b927ad164d637"


    init {
        try {
            // modelPath is the files directory plus path, which needs path to be initialized above
            // this block.
            modelPath = context.filesDir.absolutePath + path
            // The model loads before load() reads the settings, so if the precision setting is
            // null (the !! throws), the interpreter is already in place; any error here is only
            // logged.
            this.loadModel(context, numThreads)
            this.load()
        } catch (e: Throwable) {
            Log.e("DEBUG", "Erro ao carregar modelo do embedder")
        }
    }



    override fun load() {
        threshold = RestrictLevel.fromName(settings.facialRecognitionPrecision!!)?.threshold ?: RestrictLevel.DEFAULT.threshold
    }

    override fun unload() {
        // Closes whichever instance the companion holds and forgets it, so the next getOrCreate
        // builds a new one.
        instance?.close()
        instance = null
    }

    override fun initialize() {
        // Only deletes the model file; loadModel later reads from this same path.
        FileUtils.deleteFile(modelPath)
    }

    fun close() {
        interpreter?.close()
        interpreter = null
        gpuDelegate?.close()
        gpuDelegate = null
        modelBuffer = null
        isInitialized = false
    }

    private fun loadModel(context: Context, numThreads: Int) {
        try {
            val modelFile = File(modelPath)

            // Configurar opções do interpreter
            val options = Interpreter.Options().apply {
                setNumThreads(numThreads)
            }

            // Criar interpreter
            interpreter = Interpreter(modelFile, options)

            isInitialized = true
            Log.d("DEBUG", "EmbedderIR50 criado")


        } catch (e: IOException) {
            Log.e("DEBUG", "Erro ao carregar modelo do embedder")
        }
    }

    private fun runModel(bitmap: Bitmap): FloatArray {
        // The resize works on an ARGB_8888 copy rather than on the caller's bitmap.
        val input = bitmap.copy(Bitmap.Config.ARGB_8888, true)

        val dest = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888)
        try {
            OpenCVUtils.resize(input, dest, inputWidth)
        } catch (e: Exception) {
            Log.e("OPENCV", e.localizedMessage)
            throw e
        }
        inputImage.load(dest)
        inputImage = imageProcessor.process(inputImage)

        // inputImage and outputBuffer are reused across calls; if the interpreter is null, the run
        // is skipped and the buffer's current contents are returned.
        interpreter?.run(inputImage.buffer, outputBuffer.buffer)
        return outputBuffer.floatArray
    }

    fun embed(bitmap: Bitmap): DoubleArray {
        val normalEmb = runModel(bitmap)

        return normalize(normalEmb)
    }

    /**
     * L2 normalization: for [3, 4, 0, ...] the sum of squares is 25 and the norm is 5, giving
     * [0.6, 0.8, 0, ...]. The 1e-10 floor keeps an all-zero vector from dividing by zero.
     */
    private fun normalize(emb: FloatArray): DoubleArray {
        // Sized to match the 1x512 output buffer that emb is read from.
        val normalizedArray = DoubleArray(512)
        var s = 0.0

        emb.forEach { value ->
            s += value.toDouble().pow(2)
        }

        val norm = kotlin.math.sqrt(s.coerceAtLeast(1e-10))

        for (i in emb.indices) {
            // Each value is rounded to 8 decimals with HALF_EVEN before being stored as a double.
            val value = (emb[i] / norm).toBigDecimal()
                .setScale(8, RoundingMode.HALF_EVEN)

            normalizedArray[i] = value.toDouble()
        }

        return normalizedArray
    }
}
