package br.com.brarovio.lib

import android.content.Context
import android.os.Bundle
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SerialExecutorImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import app.util.FileUtils
import br.com.brarovio.lib.service.RegisterService
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The model weights stay hidden (placeholder URL, hashes and key): the download fails, the install
 * check answers "missing" and registration stops at its ia_error answer.
 */
@RunWith(RobolectricTestRunner::class)
class ModelGateTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun withoutModelFilesRegistrationAnswersIaError() {
        assertEquals(1, FileUtils.validateInstallFiles(context))

        val service = Robolectric.buildService(RegisterService::class.java).create().get()
        var code = 0
        var bundle: Bundle? = null
        assertFalse(service.isWeightOkay(context, FaceRecognizer(context)) { c, b -> code = c; bundle = b })
        assertEquals(109, code)
        assertEquals("ia_error", bundle!!.getString("status"))
        assertEquals(context.getString(R.string.without_ia), bundle!!.getString("message"))
    }

    @Test
    fun weightsDownloadEndsInFailure() {
        val direct = Executor { it.run() }
        val tasks = object : TaskExecutor {
            override fun getMainThreadExecutor() = direct
            override fun getSerialTaskExecutor() = SerialExecutorImpl(direct)
        }
        val factory = object : WorkerFactory() {
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
        }
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            Dispatchers.Unconfined, tasks, factory,
            { _, _, _ -> done() }, { _, _, _ -> done() }
        )
        val result = runBlocking { DownloadWeightsWorkManager(context, params).doWork() }
        assertEquals(ListenableWorker.Result.failure(), result)
        assertTrue(context.filesDir.listFiles().orEmpty().none { it.name.endsWith(".tflite") || it.name.endsWith(".c5") })
    }
}
