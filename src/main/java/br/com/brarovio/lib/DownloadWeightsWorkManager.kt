/*
 * Downloads and decrypts model weight files in a WorkManager background job: first an optional
 * liveness model, then, on every run, the embedder chosen when the worker is built. doWork sends
 * each model through downloadWeights, which reuses a stored file whose MD5 matches or else streams
 * the URL into the app's files directory. The result then goes to decryptWeights, which checks the
 * download's MD5, hands it to AssetDecryptor and checks the output's MD5. Both helpers report
 * progress through setProgress, and also through a foreground notification when the notification
 * title string is non-empty; a null or empty path from either helper makes doWork return
 * Result.failure().
 */
package br.com.brarovio.lib

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.face.EmbedderStrategy
import app.face.LivenessCnn
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import model.Settings
import analytics.ErrorReporter
import app.util.FileUtils

class DownloadWeightsWorkManager(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    /**
     * Chosen once from the context; its embedder supplies the URL, the two file names and the two
     * MD5 values used by the embedder stage of doWork.
     */
    private val embedderSettings: EmbedderStrategy = EmbedderStrategy.selectEmbedder(appContext)
    private val errorReporter: ErrorReporter = ErrorReporter.getInstance()
    /**
     * Assigned only inside the liveness branch of doWork, so reading it before that branch has run
     * would throw.
     */
    lateinit var livenessCnn: LivenessCnn
    /**
     * Its liveness flags are read with !!, so a null flag throws inside doWork's try, and the
     * catch there ends the run as failure.
     */
    private var settings: Settings = Settings(applicationContext)
    private val hexArray: CharArray = "0123456789abcdef".toCharArray()

    /**
     * Runs the liveness stage first and the embedder stage second; a failure in the liveness stage
     * returns before the embedder is touched. Both helpers are plain blocking functions, so their
     * suspending progress calls go through runBlocking.
     */
    override suspend fun doWork(): Result {
        return try {
            if(settings.isActiveLivenessEnabled!! || settings.isLivenessEnabled!!) {
                livenessCnn = LivenessCnn.getOrCreate(applicationContext)
                val livenessEncryptedFilename = livenessCnn.getModelFileName()
                val livenessDecryptedFilename = livenessCnn.getModelDownloadName()
                val livenessChecksum = livenessCnn.getModelHash()
                val livenessModelHashBackup = livenessCnn.getModelHashBackup()

                // The second argument fills the helper's encryptedFilename (where bytes are
                // written), and the third is the file checked against livenessChecksum.
                // decryptWeights below takes the same two names with swapped positions, so the
                // downloaded file is its encrypted input and the checked file is its output.
                val livenessEncryptedFilePath =
                    downloadWeights(
                        livenessCnn.getModelUrl(),
                        livenessDecryptedFilename,
                        livenessEncryptedFilename,
                        livenessChecksum
                    )

                /** Erro no download do arquivo necessario */
                if (livenessEncryptedFilePath.isNullOrEmpty()) {
                    Log.d("WEIGHTS-E", "FAILED DOWNLOADING LIVENESS WEIGHTS!")
                    return Result.failure()
                } else if (livenessEncryptedFilePath != "LIVENESS_DISABLED" && livenessEncryptedFilePath != "FILE_EXISTS"){
                    val livenessDecryptedFilePath = decryptWeights(
                        livenessEncryptedFilename,
                        livenessDecryptedFilename,
                        livenessChecksum,
                        livenessModelHashBackup
                    )

                    if (livenessDecryptedFilePath.isNullOrEmpty()) {
                        Log.d("WEIGHTS-E", "FAILED DECRYPTING LIVENESS!")
                        return Result.failure()
                    }
                }
            }

            val decryptedFileName = embedderSettings.embedder.decryptedName
            val encryptedFileName = embedderSettings.embedder.encryptedName
            val checksum = embedderSettings.embedder.checksum
            val backupChecksum = embedderSettings.embedder.encryptedChecksum
            // Same pairing as the liveness call: encryptedFileName receives the download, and
            // decryptedFileName is the file reused when its MD5 equals checksum.
            val embedderEncryptedFilePath =
                downloadWeights(embedderSettings.embedder.url, encryptedFileName, decryptedFileName, checksum)

            /** Erro no download do arquivo necessario */
            if (embedderEncryptedFilePath.isNullOrEmpty()) {
                Log.d("WEIGHTS-E", "FAILED DOWNLOADING EMBEDDER WEIGHTS!")
                return Result.failure()
            }

            // Stays empty when a verified decrypted file was already present, so the output data
            // then carries an empty path.
            var embedderDecryptedFilePath: String? = ""
            // Only FILE_EXISTS skips decryption here; backupChecksum is the MD5 that the
            // downloaded encrypted file must match before it is decrypted.
            if (embedderEncryptedFilePath != "FILE_EXISTS"){
                embedderDecryptedFilePath = decryptWeights(
                    decryptedFileName,
                    encryptedFileName,
                    checksum,
                    backupChecksum
                )
                if (embedderDecryptedFilePath.isNullOrEmpty()) {
                    Log.d("WEIGHTS-E", "FAILED DECRYPTING EMBEDDER!")
                    return Result.failure()
                }
            }

            // The output data is keyed by the embedder URL, with the decrypted path, or an empty
            // string when the file was reused, as its value.
            Result.success(workDataOf(embedderSettings.embedder.url to embedderDecryptedFilePath))
        } catch (throwable: Exception) {
            // Any exception from either stage, including network and file errors that
            // downloadWeights lets through, is logged, sent to the error reporter and turned into
            // failure rather than retry, so WorkManager does not reschedule the work.
            Log.e("WEIGHTS-E", throwable.localizedMessage, throwable)
            errorReporter.report(throwable.localizedMessage, throwable)
            Result.failure()
        }
    }

    /**
     * Resolves to the app's private files directory on each access, creating it if absent; the
     * File is rebuilt from the absolute path, so each access yields a new object.
     */
    private val weightsDir: File
        get() = File(applicationContext.filesDir.absolutePath).let {
            if (!it.exists()) {
                it.mkdir()
            }
            File(it.absolutePath)
        }

    /**
     * Returns FILE_EXISTS when decryptedFileName is present with an MD5 equal to checksum. Returns
     * LIVENESS_DISABLED when a liveness-prefixed target is asked for while both liveness flags are
     * off. Otherwise it streams url into encryptedFilename and returns that path, or null if the
     * file is missing afterwards. Network and I/O exceptions reach the caller.
     */
    private fun downloadWeights(url: String, encryptedFilename: String, decryptedFileName: String, checksum: String): String? {
        if (File(weightsDir.path, decryptedFileName).exists()) {
            val embedderFile = File(weightsDir.path ,decryptedFileName)
            val inputStream = FileInputStream(weightsDir.path+ "/"+  decryptedFileName)
            val fileMD5Hex = FileUtils.md5Hex(inputStream)
            if (fileMD5Hex == checksum) {
                Log.d("WEIGHTS-E", settings.embedderVersion.toString())
                Log.d("WEIGHTS-E", embedderFile.path + " ja existe")
                return "FILE_EXISTS"
            } else {
                Log.d("WEIGHTS-E", "apagando arquivo pq o checksum nao bateu")
                // A mismatched file is removed and the download proceeds, so a corrupt or outdated
                // file is replaced rather than reused.
                embedderFile.delete()
            }
        }
        val file = File(weightsDir.path, encryptedFilename)
        // The check goes by file-name prefix, so it applies only when the download target's name
        // begins with liveness.
        if (encryptedFilename.startsWith("liveness")) {
            if (!settings.isActiveLivenessEnabled!! && !settings.isLivenessEnabled!!) {
                Log.d(
                    "WEIGHTS-E",
                    "Liveness esta desabilitado, portanto nao faremos o download do peso"
                )
                return "LIVENESS_DISABLED"
            }
        }
        Log.d("WEIGHTS-E", file.path + " iniciando o download...")
        val downloadUrl = URL(url)
        // This connection is used only to read the length; the bytes come from a second stream
        // opened by openStream below.
        val connection = downloadUrl.openConnection()
        connection.connect()
        // This is -1 when the server sends no length, and then no progress is published.
        val lengthOfFile = connection.contentLength
        var percentage = 0

        // download the file
        BufferedInputStream(downloadUrl.openStream(), 1024).use { input ->
            FileOutputStream(file).use { output ->
                val data = ByteArray(1024)
                var total: Long = 0
                var count = 0
                while (input.read(data).also { count = it } != -1) {
                    total += count.toLong()
                    // Whole percentage of bytes so far: with a 5,000,000-byte body, after
                    // 2,500,000 bytes this is 2,500,000 * 100 / 5,000,000 = 50. The multiplication
                    // is done in Long, so large files do not overflow Int before the division.
                    val tempPercentage = (total * 100 / lengthOfFile).toInt()
                    if (tempPercentage % 1 == 0) {
                        // Publishing only when the value changes limits updates to one per whole
                        // percent, about 100 for a known length.
                        if (lengthOfFile > 0 && percentage != tempPercentage) {
                            // Each update is awaited, so updates keep their order and none is
                            // left running once the worker has finished.
                            runBlocking {
                                val builder = workDataOf(
                                    "WORK_TYPE" to "WORK_IN_PROGRESS",
                                    "WORK_PROGRESS_VALUE" to tempPercentage
                                )
                                setProgress(builder)
                                if (applicationContext.getString(R.string.weights_notification_title).isNotEmpty()) {
                                    val notifyMessage = "$tempPercentage%"
                                    val foregroundInfo = createForegroundInfo(notifyMessage)
                                    setForeground(foregroundInfo)
                                }
                            }

                        }
                        // Recorded even when nothing was published, so the next change is measured
                        // against the latest value.
                        percentage = tempPercentage
                    }
                    // Only count bytes are written, since a read may fill the buffer partially.
                    output.write(data, 0, count)
                }
                output.flush()
            }
        }
        // An existing file counts as success here; its contents are checked later by
        // decryptWeights against the encrypted checksum.
        return if (file.exists()) {
            file.path
        } else {
            null
        }
    }

    /**
     * Builds an ongoing notification showing the given text under the configured title. The fixed
     * id 1 makes every call replace the same notification rather than add a new one, and on
     * Android 11 (R) and later the foreground type is declared as data sync.
     */
    private fun createForegroundInfo(progress: String): ForegroundInfo {
        val id = applicationContext.getString(R.string.weights_notification_channel_id)
        val title = applicationContext.getString(R.string.weights_notification_title)
        // Notification channels exist from Android 8 (O), so the channel is created before each
        // notification to be present on first use.
        if (SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val notification: Notification = NotificationCompat.Builder(applicationContext, id)
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(progress)
            .setSmallIcon(R.drawable.ic_cloud_download)
            .setOngoing(true)
            .build()
        return if (SDK_INT >= Build.VERSION_CODES.R) {
            ForegroundInfo(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else ForegroundInfo(1, notification)
    }
    /**
     * Returns early when the title string is empty; the title serves as channel name and
     * description alike, and IMPORTANCE_LOW keeps the progress notification silent.
     */
    private fun createNotificationChannel() {
        val id = applicationContext.getString(R.string.weights_notification_channel_id)
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val nameId = applicationContext.getString(R.string.weights_notification_title)
            if (nameId == "") return
            val name = applicationContext.getString(R.string.weights_notification_title)
            val description = applicationContext.getString(R.string.weights_notification_title)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(id, name, importance)
            channel.description = description
            val notificationManager = applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Produces modelFileName from encryptedFilename and returns its path, or null on any failure.
     * An existing output whose MD5 equals checksum is returned at once. Otherwise the encrypted
     * file must match encryptedchecksum before decryptAsset runs, and the output must match
     * checksum afterwards.
     */
    private fun decryptWeights(modelFileName: String, encryptedFilename: String, checksum: String, encryptedchecksum: String): String? {
        try {
            val importedModelFile = File(weightsDir.path, modelFileName)
            val encryptedModelFile = File(weightsDir.path, encryptedFilename)
            if (importedModelFile.exists()) {
                val inputStream = FileInputStream(importedModelFile)
                val fileMD5Hex = FileUtils.md5Hex(inputStream)
                if (fileMD5Hex == checksum) {
                    Log.d("WEIGHTS-E", importedModelFile.path + " ja existe")
                    return importedModelFile.path
                } else {
                    importedModelFile.delete()
                }
            }
            // This zero-percent update with a message is sent before the encrypted file is
            // checked, so it is published even when that file turns out to be absent.
            runBlocking {
                val builder = workDataOf(
                    "WORK_TYPE" to "WORK_IN_PROGRESS",
                    "WORK_PROGRESS_MSG" to "Iniciando descriptografia da I.A",
                    "WORK_PROGRESS_VALUE" to 0
                )
                setProgress(builder)
                if (applicationContext.getString(R.string.weights_notification_title).isNotEmpty()) {
                    val notifyMessage = "Iniciando descriptografia da I.A"
                    val foregroundInfo = createForegroundInfo(notifyMessage)
                    setForeground(foregroundInfo)
                }
            }
            if (encryptedModelFile.exists()) {
                Log.d("WEIGHTS-E", encryptedModelFile.path + " encriptado existe")
                val inputMD5Hex = FileUtils.md5Hex(FileInputStream(encryptedModelFile))

                // A mismatch deletes the encrypted file, so the next run downloads it again;
                // control then falls through to the final null return.
                if(inputMD5Hex != encryptedchecksum){
                    encryptedModelFile.delete()
                    Log.e("WEIGHTS-E", "(" + inputMD5Hex + ") != (" + encryptedchecksum + ")")
                    Log.e("WEIGHTS-E", ">>> Erro no decrypt - Checksum nao bateu")
                } else {
                    val assetDecryptor = AssetDecryptor()
                    Log.d("WEIGHTS-E", encryptedModelFile.path + " decryptFile 1")
                    // The lambda receives progress values from the decryptor and republishes each
                    // one as work progress and as percentage text in the notification.
                    val operationStatus = assetDecryptor.decryptAsset(
                        applicationContext,
                        modelFileName,
                        encryptedFilename,
                        encryptedchecksum,
                        { progress: Int ->
                            runBlocking {
                                val builder = workDataOf(
                                    "WORK_TYPE" to "WORK_IN_PROGRESS",
                                    "WORK_PROGRESS_VALUE" to progress
                                )
                                setProgress(builder)
                                if (applicationContext.getString(R.string.weights_notification_title).isNotEmpty()) {
                                    val notifyMessage = "$progress%"
                                    val foregroundInfo = createForegroundInfo(notifyMessage)
                                    setForeground(foregroundInfo)
                                }
                            }
                        })
                    // Only a non-null status leads to checking the output, whose MD5 must equal
                    // checksum, the same value downloadWeights uses to accept a reused file.
                    if (operationStatus != null) {
                        val decryptedMD5Hex =
                            FileUtils.md5Hex(FileInputStream(importedModelFile))

                        if(decryptedMD5Hex == checksum ){
                            Log.d("WEIGHTS-E", importedModelFile.path + " decriptografado com sucesso!")
                            // The encrypted copy is removed once the output is verified, so only
                            // the decrypted file stays in the files directory.
                            encryptedModelFile.delete()
                            return importedModelFile!!.path
                        }else{
                            // Both files are deleted, so the next run starts again from a fresh
                            // download.
                            encryptedModelFile.delete()
                            importedModelFile.delete()
                            Log.e("WEIGHTS-E", "(" + decryptedMD5Hex + ") != (" + checksum + ")")
                            Log.e("WEIGHTS-E", ">>> Erro no decrypt - Checksum nao bateu após decriptografia!")
                            return null
                        }
                    }else{
                        Log.e("WEIGHTS-E", inputMD5Hex + " != " + encryptedchecksum)
                        Log.e("WEIGHTS-E", ">>> Erro no decrypt - Checksum nao bateu")
                        return null
                    }
                }
            }
            // Reached when the encrypted file is absent or failed its checksum; both cases end in
            // the null return below.
            Log.d("WEIGHTS-E", encryptedModelFile.path + " não existe!")
        } catch (e: Exception) {
            // Exceptions here are logged and reported, not rethrown, so the caller sees only a
            // null path.
            Log.e("WEIGHTS-E", ">>> " + e.localizedMessage, e)
            errorReporter.report(e.localizedMessage, e)
        }
        return null
    }

    companion object
}
