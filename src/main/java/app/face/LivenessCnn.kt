/*
 * Wraps a TensorFlow Lite interpreter that turns a bitmap into a single liveness score. One
 * instance is shared through getOrCreate, which calls loadModel on every request, so a model that
 * failed to load is retried; loadModel returns early once an interpreter exists. predict copies
 * the bitmap, resizes it to 224x224, scales the pixels to [0, 1], runs the interpreter into a
 * preallocated output buffer and returns the first value. Load errors are logged, not thrown.
 */
package app.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import br.com.brarovio.lib.env.OpenCVUtils
import java.io.File
import java.io.IOException
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.TensorProcessor
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

/**
 * The constructor is private, so instances come only from getOrCreate, which always uses two
 * threads.
 */
class LivenessCnn private constructor(context: Context, numThreads: Int = 2) {

    /**
     * Sized from the model's first output tensor in loadModel and reused by every prediction.
     */
    lateinit var predictedClasses: TensorBuffer
    private val inputWidth = 224
    private val inputHeight = 224
    private var inputImage = TensorImage(DataType.FLOAT32)
    /**
     * NormalizeOp(0, 255) computes (x - 0) / 255, so a channel value of 255 becomes 1.0 and 51
     * becomes 0.2.
     */
    private var imageProcessor: ImageProcessor = ImageProcessor.Builder()
        .add(NormalizeOp(0f, 255f))
        .build()

    private val tensorProcessor = TensorProcessor.Builder()
        .add(NormalizeOp(0f, 255f)) // Normaliza para [0, 1]
        .build()

    /**
     * Remains null until a model file loads successfully.
     */
    private var interpreter: Interpreter? = null

    private val modelFileName = "liveness_ssd_v1.tflite"
    private val modelDownloadName = "liveness_ssd.tflite.c1"

    private val modelHash = "8349e2b8f86e98d32fe3dbe8cad693ed"
    private val modelHashBackup = "071aa2a4af807a1902edf1a27ce1150b"

    fun getModelHash(): String {
        return modelHash;
    }

    fun getModelHashBackup(): String {
        return modelHashBackup;
    }

    fun getModelDownloadName(): String {
        return modelDownloadName
    }

    fun getModelFileName(): String {
        return modelFileName
    }

    fun getModelFilePath(): String {
        return "/" + modelFileName
    }

    fun getModelUrl(): String {
        return "https://models.example/liveness_ssd.tflite.c1"
    }

    init {
        try {
            loadModel(context, numThreads)
        } catch (e: IOException) {
            Log.e("FACELIB", "Erro ao carregar modelo Liveness CNN", e)
        } catch (e: Exception) {
            Log.e("DEBUG", "Erro ao carregar modelo Liveness CNN")
        }
    }

    fun predict(bitmap: Bitmap): Float {
        return predictScore(bitmap)

    }

    /**
     * Retorna apenas a probabilidade do modelo SSD
     */
    private fun predictScore(bitmap: Bitmap): Float {

        // o modelo precisa de 224x224
        val bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // The copy is ARGB_8888 and mutable, and OpenCVUtils writes the resized pixels into this
        // 224x224 target.
        val resized = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888)
        try {
            OpenCVUtils.resize(bitmapCopy!!, resized, inputWidth)
        } catch (e: Exception) {
            Log.e("FACELIB", e.localizedMessage)
            throw e
        }

        // Carrega a imagem processada
        inputImage.load(resized)

        // Aplica o processamento (normalização)
        inputImage = imageProcessor.process(inputImage)

        // Executa a inferência
        interpreter?.run(inputImage.buffer, predictedClasses.buffer.rewind())

        // Converte a saída em um array float
        val predictedValues = predictedClasses.floatArray
        // Only the first output value is used; FaceFrameSelector counts values above its threshold
        // as passing.
        Log.d("LIVENESS", "LIVENESS SSD: ${predictedValues[0]}")
        // Retorna o valor de probabilidade.
        return predictedValues[0]
    }

    private fun loadModel(context: Context, numThreads: Int) {
        // This early return makes the repeated calls from getOrCreate cheap once the model is
        // loaded.
        if (interpreter != null) {
            return
        }

        try {
            // Carrega o modelo .tflite
            val modelPath = context.filesDir.absolutePath + "/" + getModelFileName()
            val file = File(modelPath)

            // Configurações do interpreter
            val options = Interpreter.Options().apply {
                setNumThreads(numThreads)  // Número de threads (para dispositivos com múltiplos núcleos)
            }

            interpreter = Interpreter(file, options)

            // Inicializa o TensorBuffer de saída
            interpreter!!.getInputTensor(0).shape()
            val outputShape = interpreter!!.getOutputTensor(0).shape()
            val outputDataType = interpreter!!.getOutputTensor(0).dataType()
            // The shape and data type come from the model itself, so the buffer matches whatever
            // output the model declares.
            predictedClasses = TensorBuffer.createFixedSize(outputShape, outputDataType)

            tensorProcessor.process(predictedClasses)

            Log.d("FACELIB", "Tensorflow Lite Liveness CNN iniciado corretamente!")

        } catch (e: IOException) {
            Log.e("FACELIB", "Erro ao carregar modelo Liveness CNN", e)
        } catch (e: Throwable) {
            Log.e("DEBUG", "Erro ao carregar modelo Liveness CNN")
        }
    }

    companion object {
        private var instance: LivenessCnn? = null

        /**
         * The first call creates the instance with this context. Later calls reuse it and pass
         * their context to loadModel only as a retry.
         */
        fun getOrCreate(context: Context): LivenessCnn {
            if (instance == null) {
                instance = LivenessCnn(context)
                Log.d("FACELIB", "Liveness CNN iniciado")
            }
            instance!!.loadModel(context, 2)
            return instance!!
        }
    }
}
