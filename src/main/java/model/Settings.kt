/*
 * Wraps one private SharedPreferences file as typed properties for recognition, liveness, camera
 * UI, audit and sync options, plus server endpoints. Each getter reads its own key through a
 * private typed helper with a fixed default. Each setter writes through a single shared Editor
 * that is applied at once. A few setters do more than store: setting the precision refreshes the
 * embedder, toggling periodic sync schedules or cancels a WorkManager job, and
 * revokeAuthAndSetEmbedderVersion starts a revoke and resets the embedder before storing the
 * version. toString and toJson read each exported property fresh from storage on every call.
 */
package model

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.face.EmbedderStrategy
import br.com.brarovio.lib.SyncrhonizeWorkManager
import br.com.brarovio.lib.service.AuthService
import br.com.brarovio.lib.service.ServiceResultReceiver
import config.SecretDefaults
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Controls the internal settings with SharedPreferences
 *
 */
class Settings{
    /**
     * Application context
     */
    private val context: Context

    /**
     * Obtained once in the constructor. Android caches preferences per file name within a process,
     * so separate Settings instances see the same in-memory values.
     */
    private val prefs: SharedPreferences

    /**
     * One Editor is created up front and reused by every setter. Each setter puts one value and
     * calls apply(), which updates memory at once and writes to disk asynchronously, so no setter
     * reports a write failure.
     */
    private val editor: SharedPreferences.Editor

    /**
     * Opens the file named PACKAGE_NAME in private mode, so only this app can read it, and takes
     * the editor that every setter will use.
     */
    constructor(context: Context){
        this.context = context
        prefs = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE)
        editor = prefs.edit()
    }

    /**
     * Get integer value from Settings object
     * @param key Item key from SharedPreferences
     * @param defaultValue Item default value
     * @return Value as integer
     */
    private fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    /**
     * Set integer value from Settings object
     * @param key Item key from SharedPreferences
     * @param value Integer value for item
     */
    private fun setInt(key: String, value: Int) {
        editor.putInt(key, value)
        editor.apply()
    }

    /**
     * Get boolean value from Settings object
     * @param key Item key from SharedPreferences
     * @param defaultValue Item default value
     * @return Value as boolean
     */
    private fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    /**
     * Set boolean value from Settings object
     * @param key Item key from SharedPreferences
     * @param value Boolean value for item
     */
    private fun setBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
        editor.apply()
    }


    /**
     * Returns defaultValue only when the key is absent. Android throws ClassCastException if the
     * key holds a value of another type.
     */
    private fun getString(key: String, defaultValue: String?): String? {
        return prefs.getString(key, defaultValue)
    }

    /**
     * Passing null removes the key, so the matching getter falls back to its default afterwards;
     * for example, facialRecognitionPrecision = null later reads back "default".
     */
    private fun setString(key: String, value: String?) {
        editor.putString(key, value)
        editor.apply()
    }

    private fun getLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }

    private fun setLong(key: String, value: Long) {
        editor.putLong(key, value)
        editor.apply()
    }

    private fun getFloat(key: String, defaultValue: Float): Float {
        return prefs.getFloat(key, defaultValue)
    }

    private fun setFloat(key: String, value: Float) {
        editor.putFloat(key, value)
        editor.apply()
    }

    /**
     * Android documents that the returned set must not be modified, so callers should build a new
     * set and assign it through the setter.
     */
    private fun getSet(key: String, defaultValue: Set<String>): Set<String>? {
        return prefs.getStringSet(key, defaultValue)
    }

    /**
     * A null value removes the key, after which removedPersons reads back the empty default set.
     */
    private fun setSet(key: String, value: Set<String?>?) {
        editor.putStringSet(key, value)
        editor.apply()
    }

    /**
     * Every key is prefixed with PACKAGE_NAME and stored in the file of that same name. Renaming a
     * key leaves values stored under the old name unread, and the property then returns its
     * default.
     */
    companion object {
        /** Model version chosen */
        private const val EMBEDDER_VERSION = "br.com.brarovio.lib.EMBEDDER_VERSION"
        private const val REMOVED_PERSONS = "br.com.brarovio.lib.BRAROVIO_REMOVED_PERSONS"
        private const val LAST_SYNC_TIME = "br.com.brarovio.lib.BRAROVIO_LAST_SYNC_TIME"
        private const val SECRET_API_URL = "br.com.brarovio.lib.SECRET_API_URL"
        private const val PACKAGE_NAME = "br.com.brarovio.lib"
        private const val SECRET_API_PRIVATE_ROUTE_KEY = "br.com.brarovio.lib.SECRET_API_PRIVATE_ROUTE_KEY"
        private const val SECRET_AUDIT_URL = "br.com.brarovio.lib.SECRET_AUDIT_URL"

        private const val FACIAL_RECOGNITION_PRECISION = "br.com.brarovio.lib.BRAROVIO_FACIAL_RECOGNITION_PRECISION"
        private const val LIVENESS_ENABLED = "br.com.brarovio.lib.LIVENESS_ENABLED"

        /** Current sensitivity */
        private const val LIVENESS_SENSITIVITY = "br.com.brarovio.lib.BRAROVIO_LIVENESS_SENSITIVITY"

        private val CENTER_MARGIN_THRESHOLD = "br.com.brarovio.lib.BRAROVIO_CENTER_MARGIN_THRESHOLD"

        private val FACE_MIN_SIZE = "br.com.brarovio.lib.FACE_MIN_SIZE"
        private val HIDE_FRAGMENT_SWITCH_CAMERA_BUTTON = "br.com.brarovio.lib.HIDE_FRAGMENT_SWITCH_CAMERA_BUTTON"
        private val HIDE_FRAGMENT_TAKE_PICTURE_BUTTON = "br.com.brarovio.lib.HIDE_FRAGMENT_TAKE_PICTURE_BUTTON"
        private val HIDE_FRAGMENT_FLASHLIGHT_BUTTON = "br.com.brarovio.lib.HIDE_FRAGMENT_FLASHLIGHT_BUTTON"

        private val CROP_SIZE = "br.com.brarovio.lib.CROP_SIZE"

        private val WHITE_LABEL = "br.com.brarovio.lib.BRAROVIO_WHITE_LABEL"

        private val ACTIVE_LIVENESS_ENABLED = "br.com.brarovio.lib.ACTIVE_LIVENESS_ENABLED"

        private val DEFAULT_CAMERA = "br.com.brarovio.lib.DEFAULT_CAMERA"

        private val AUDIT_BATCH_SIZE = "br.com.brarovio.lib.AUDIT_BATCH_SIZE"
        private val AUDIT_MAX_REQUESTS = "br.com.brarovio.lib.AUDIT_MAX_REQUESTS"
        private val AUDIT_ENABLED = "br.com.brarovio.lib.AUDIT_ENABLED"
        private val AUDIT_WIFI_ONLY = "br.com.brarovio.lib.AUDIT_WIFI_ONLY"
        /**
         * This is not a key but the value embedderVersion returns when no version has been stored.
         */
        private val EMBEDDER_VERSION_DEFAULT = "v3"

        private val LIVENESS_SINGLE_FRAME = "br.com.brarovio.lib.BRAROVIO_LIVENESS_SINGLE_FRAME"

        private val LIVENESS_BRIGHTNESS_DISABLED = "br.com.brarovio.lib.BRAROVIO_LIVENESS_BRIGHTNESS_DISABLED"
        private val SHOW_MASK_HELP = "br.com.brarovio.lib.SHOW_MASK_HELP"
        private val LIVENESS_BLOCK_TIME_INCREMENT = "br.com.brarovio.lib.BRAROVIO_LIVENESS_BLOCK_TIME_INCREMENT"
        private val LIVENESS_BLOCK_TIME = "br.com.brarovio.lib.BRAROVIO_LIVENESS_BLOCK_TIME"
        private val TEMPORARY_REGISTER_DAYS = "br.com.brarovio.lib.BRAROVIO_TEMPORARY_REGISTER_DAYS"
        private val TOTAL_RECOGNIZED = "br.com.brarovio.lib.BRAROVIO_TOTAL_RECOGNIZED"
        private val TIME_TO_NEW_RECOGNIZE = "br.com.brarovio.lib.BRAROVIO_TIME_TO_NEW_RECOGNIZE"

        private val FACE_DET_THRESHOLD = "br.com.brarovio.lib.FACE_DET_THRESHOLD"

        private val EXTRA_LIVENESS_ENABLED = "br.com.brarovio.lib.BRAROVIO_EXTRA_LIVENESS_ENABLED"
        private val PERIODIC_SYNC_ENABLED = "br.com.brarovio.lib.BRAROVIO_PERIODIC_SYNC_ENABLED"
        private val RECOGNIZE_ACTIVITY_TIMEOUT = "br.com.brarovio.lib.BRAROVIO_RECOGNIZE_ACTIVITY_TIMEOUT"
        private val SHOW_ADVICE_MESSAGES = "br.com.brarovio.lib.BRAROVIO_SHOW_ADVICE_MESSAGES"
        private val HIDE_FRAGMENT_FRAUD_EVIDENCE_UI = "br.com.brarovio.lib.BRAROVIO_HIDE_FRAGMENT_FRAUD_EVIDENCE_UI"
        private val FRONT_FLASH_SCALE_XY = "br.com.brarovio.lib.FRONT_FLASH_SCALE_XY"
        private val ELLIPSE_FRONT_FLASH = "br.com.brarovio.lib.ELLIPSE_FRONT_FLASH"
        private val AUDIT_DISABLE_AUTOSEND = "br.com.brarovio.lib.AUDIT_DISABLE_AUTOSEND"
        private val AUDITS_NEED_CONFIRMATION = "br.com.brarovio.lib.AUDITS_NEED_CONFIRMATION"
    }


    /**
     * Read-only here. The only writer in this class is revokeAuthAndSetEmbedderVersion, so the
     * version changes only together with a credential revoke and an embedder reset.
     */
    val embedderVersion: String?
        get() = getString(
                EMBEDDER_VERSION,
                EMBEDDER_VERSION_DEFAULT)
    /**
     * @return Current precision of facial recognition
     */
    /**
     * @param precision Precision of facial recognition
     */
    var facialRecognitionPrecision: String?
        get() = getString(
                FACIAL_RECOGNITION_PRECISION, "default")
        set(precision) {
            // The value is applied before refresh runs. apply() updates the in-memory map
            // synchronously, so a read of this key during refresh already sees the new precision.
            // Null removes the key, and refresh then runs while the getter reads "default".
            setString(
                    FACIAL_RECOGNITION_PRECISION, precision)
            EmbedderStrategy.selectEmbedder(context).embedder.refresh()
        }
    /**
     * @return True if is enabled and False if not
     */
    /**
     * @param isEnabled True if you want to enable liveness detection and False if not.
     */
    var isLivenessEnabled: Boolean?
        get() = getBoolean(
                LIVENESS_ENABLED, false)
        set(isEnabled) {
            // Null input throws NullPointerException here and nothing is stored. The same !! rule
            // holds for every nullable Boolean and Int setter below.
            setBoolean(
                    LIVENESS_ENABLED,
                    isEnabled!!)
        }

    /**
     * Revoke the credentials from the user, reset the embedder and store the new embedder version
     */
    fun revokeAuthAndSetEmbedderVersion(version: String?){
        // Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread, or the constructor throws.
        val serviceResultReceiver = ServiceResultReceiver(Handler())
        // The receiver ignores every result, so the revoke is fire-and-forget. The embedder reset
        // and the version write below happen whether or not it succeeds.
        serviceResultReceiver.setReceiver { _, _ -> }
        AuthService.startAuthAction(context, serviceResultReceiver, "revoke", null)
        EmbedderStrategy.selectEmbedder(context).embedder.reset()

        // Stored last, after the reset. A null version removes the key, so embedderVersion reads
        // back EMBEDDER_VERSION_DEFAULT.
        setString(
                EMBEDDER_VERSION,
                version
        )
    }
    /**
     * Liveness sensitivity level
     */
    var livenessSensitivity: Int?
        get() = getInt(
                LIVENESS_SENSITIVITY, 2)
        set(sensitivity) {
            setInt(
                    LIVENESS_SENSITIVITY,
                    sensitivity!!)
        }
    /**
     * @return Center Margin Threshold
     */
    /**
     * @param centerMarginThreshold Center Margin Threshold
     */
    var centerMarginThreshold: Float
        get() = getFloat(
                CENTER_MARGIN_THRESHOLD, 0.1f)
        set(centerMarginThreshold) {
            setFloat(
                    CENTER_MARGIN_THRESHOLD,
                    centerMarginThreshold)
        }
    /**
     * @param faceMinSize Min face bounding box
     */
    /**
     * @return Min face bounding box
     */
    var faceMinSize: Float
        get() = getFloat(
                FACE_MIN_SIZE, 0.25f)
        set(faceMinSize) {
            setFloat(
                    FACE_MIN_SIZE,
                    faceMinSize)
        }
    /**
     * This flag and the two hiding flags below read false when absent.
     */
    var isHideFragmentSwitchCameraButton: Boolean?
        get() = getBoolean(
                HIDE_FRAGMENT_SWITCH_CAMERA_BUTTON,
                false)
        set(isHideFragmentSwitchCameraButton) {
            setBoolean(
                    HIDE_FRAGMENT_SWITCH_CAMERA_BUTTON,
                    isHideFragmentSwitchCameraButton!!)
        }
    var isHideFragmentTakePictureButton: Boolean?
        get() = getBoolean(
                HIDE_FRAGMENT_TAKE_PICTURE_BUTTON,
                false)
        set(isHideFragmentTakePictureButton) {
            setBoolean(
                    HIDE_FRAGMENT_TAKE_PICTURE_BUTTON,
                    isHideFragmentTakePictureButton!!)
        }
    var isHideFragmentFlashlightButton: Boolean?
        get() = getBoolean(
                HIDE_FRAGMENT_FLASHLIGHT_BUTTON,
                false)
        set(isHideFragmentFlashlightButton) {
            setBoolean(
                    HIDE_FRAGMENT_FLASHLIGHT_BUTTON,
                    isHideFragmentFlashlightButton!!)
        }
    /**
     * Has no setter here, so it reads 240 unless the key already holds a value in this file.
     */
    val cropSize: Int
        get() = getInt(
                CROP_SIZE, 240)

    /**
     * Not included in toString or toJson, unlike the other flags here.
     */
    var isWhiteLabel: Boolean?
        get() = getBoolean(
                WHITE_LABEL,
                false)
        set(isWhiteLabel) {
            setBoolean(
                    WHITE_LABEL,
                    isWhiteLabel!!)
        }

    var isActiveLivenessEnabled: Boolean?
        get() = getBoolean(
                ACTIVE_LIVENESS_ENABLED, false)
        set(isActiveLivenessEnabled) {
            setBoolean(
                    ACTIVE_LIVENESS_ENABLED,
                    isActiveLivenessEnabled!!)
        }
    /**
     * Default camera index
     */
    var defaultCamera: Int?
        get() = getInt(
                DEFAULT_CAMERA, 0)
        set(cameraFacing) {
            setInt(
                    DEFAULT_CAMERA,
                    cameraFacing!!)
        }

    var isAuditEnabled: Boolean?
        get() = getBoolean(
                AUDIT_ENABLED, false)
        set(isAuditEnabled) {
            setBoolean(
                    AUDIT_ENABLED,
                    isAuditEnabled!!)
        }

    /**
     * Reads true when absent, while the other audit flags read false.
     */
    var isAuditWifiOnly: Boolean?
        get() = getBoolean(
                AUDIT_WIFI_ONLY, true)
        set(isAuditWifiOnly) {
            setBoolean(
                    AUDIT_WIFI_ONLY,
                    isAuditWifiOnly!!)
        }

    /**
     * A plain Int with no range check, so any value, including zero or a negative number, is
     * stored as given.
     */
    var auditMaxRequests: Int
        get() = getInt(
                AUDIT_MAX_REQUESTS, 10)
        set(auditMaxRequests) {
            setInt(
                    AUDIT_MAX_REQUESTS,
                    auditMaxRequests)
        }

    /**
     * Reads 2 when absent. It is exported under the shorter name "auditBatch" in toString and
     * toJson.
     */
    var auditBatchSize: Int
        get() = getInt(
                AUDIT_BATCH_SIZE, 2)
        set(batchSize) {
            setInt(
                    AUDIT_BATCH_SIZE,
                    batchSize)
        }
    var isLivenessSingleFrame: Boolean?
        get() = getBoolean(
                LIVENESS_SINGLE_FRAME, false)
        set(enabled) {
            setBoolean(
                    LIVENESS_SINGLE_FRAME,
                    enabled!!)
        }
    /**
     * Reads true when absent, so this flag reports the brightness check as disabled until it is
     * set to false.
     */
    var isLivenessBrightnessDisabled: Boolean?
        get() = getBoolean(
                LIVENESS_BRIGHTNESS_DISABLED, true)
        set(disabled) {
            setBoolean(
                    LIVENESS_BRIGHTNESS_DISABLED,
                    disabled!!)
        }
    var isShowMaskHelp: Boolean?
        get() = getBoolean(
                SHOW_MASK_HELP, true)
        set(showMaskHelp) {
            setBoolean(
                    SHOW_MASK_HELP,
                    showMaskHelp!!)
        }

    /**
     * The time the liveness is blocked
     */
    var livenessBlockTime: Int?
        get() = getInt(
                LIVENESS_BLOCK_TIME, 1)
        set(timeInMinutes) {
            setInt(
                    LIVENESS_BLOCK_TIME,
                    timeInMinutes!!)
        }

    /**
     * The increment of the liveness block time
     */
    var livenessBlockTimeIncrement: Int
        get() = getInt(
                LIVENESS_BLOCK_TIME_INCREMENT, 5)
        set(timeInMinutes) {
            setInt(
                    LIVENESS_BLOCK_TIME_INCREMENT,
                    timeInMinutes)
        }


    /**
     * Quantity of days of a temporary register
     */
    var temporaryRegisterDays: Int?
        get() = getInt(
                TEMPORARY_REGISTER_DAYS, 1)
        set(quantity) {
            setInt(
                    TEMPORARY_REGISTER_DAYS,
                    quantity!!)
        }

    /**
     * Kept as one string and not parsed in this class. The default holds 1.5 twice, separated by a
     * hyphen.
     */
    var frontFlashScaleXY: String?
        get() = getString(
                FRONT_FLASH_SCALE_XY, "1.5-1.5")
        set(frontFlashScaleXY) {
            setString(
                    FRONT_FLASH_SCALE_XY,
                    frontFlashScaleXY)
        }

    var isEllipseFrontFlash: Boolean?
        get() = getBoolean(
                ELLIPSE_FRONT_FLASH, true)
        set(ellipseFrontFlash) {
            setBoolean(
                    ELLIPSE_FRONT_FLASH,
                    ellipseFrontFlash!!)
        }

    var isAuditDisableAutoSend: Boolean?
        get() = getBoolean(
                AUDIT_DISABLE_AUTOSEND, false)
        set(auditDisableAutoSend) {
            setBoolean(
                    AUDIT_DISABLE_AUTOSEND,
                    auditDisableAutoSend!!)
        }

    var isAuditsNeedConfirmation: Boolean?
        get() = getBoolean(
                AUDITS_NEED_CONFIRMATION, false)
        set(auditsNeedConfirmation) {
            setBoolean(
                    AUDITS_NEED_CONFIRMATION,
                    auditsNeedConfirmation!!)
        }

    /**
     * Time to wait before a new recognition
     */
    var timeToNewRecognize: Int?
        get() = getInt(
                TIME_TO_NEW_RECOGNIZE, 5)
        set(timeInHours) {
            setInt(
                    TIME_TO_NEW_RECOGNIZE,
                    timeInHours!!)
        }

    /**
     * It reads 1 when the key is absent.
     */
    var totalRecognized : Int
        get() = getInt(
            TOTAL_RECOGNIZED, 1)
        set(totalRecognized) {
            setInt(
                TOTAL_RECOGNIZED,
                totalRecognized)
        }

    /**
     * Stored as a string set, so Android keeps no order among its items and drops duplicates. The
     * empty default means an absent key reads as an empty set rather than null.
     */
    var removedPersons: Set<String?>?
        get() = getSet(
            REMOVED_PERSONS, emptySet())
        set(removedPersons) {
            setSet(
                REMOVED_PERSONS,
                removedPersons)
        }


    /**
     * Declared non-null, so unlike the neighbouring flags it needs no !! and cannot be given null.
     */
    var isShowAdviceMessages : Boolean
        get() = getBoolean(SHOW_ADVICE_MESSAGES, true)
        set(showAdviceMessages) {
            setBoolean(
                SHOW_ADVICE_MESSAGES,
                showAdviceMessages)
        }

    var isHideFragmentFraudEvidenceUi : Boolean?
        get() = getBoolean(
            HIDE_FRAGMENT_FRAUD_EVIDENCE_UI, false)
        set(hideFragmentFraudEvidenceUi) {
            setBoolean(
                HIDE_FRAGMENT_FRAUD_EVIDENCE_UI,
                hideFragmentFraudEvidenceUi!!)
        }


    /**
     * Confidence threshold for face detection
     */
    var faceDetThreshold: Float
        get() = getFloat(
                FACE_DET_THRESHOLD, 0.5f)
        set(faceDetThreshold) {
            setFloat(
                    FACE_DET_THRESHOLD, faceDetThreshold)
        }


    /**
     * Whether to enable secondary (extra) anti-spoofing model
     */
    var isExtraLivenessEnabled : Boolean?
        get() = getBoolean(
                EXTRA_LIVENESS_ENABLED, false)
        set(extraLivenessEnabled) {
            setBoolean(
                    EXTRA_LIVENESS_ENABLED, extraLivenessEnabled!!)
        }
    /**
     * Whether to enable the periodic synchronization
     */
    var isPeriodicSyncEnabled: Boolean?
        get() = getBoolean(
                PERIODIC_SYNC_ENABLED, false)
        set(periodicSyncEnabled) {
            // Only true schedules work. Both false and null take the cancel branch.
            if(periodicSyncEnabled == true) {
                val workManager = WorkManager.getInstance(context)

                // The sync work runs only on an unmetered network.
                val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()

                // Repeats every 12 hours with a 2-hour flex window, so each run may start in the
                // last 2 hours of its period, for example between hour 10 and hour 12 after
                // enqueueing.
                val request = PeriodicWorkRequest.Builder(
                        SyncrhonizeWorkManager::class.java,
                        12, TimeUnit.HOURS,
                        2, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .build()


                // KEEP leaves an already enqueued PeriodicSync job in place and drops this
                // request, so setting true again does not restart the 12-hour period.
                workManager.enqueueUniquePeriodicWork(
                        "PeriodicSync", ExistingPeriodicWorkPolicy.KEEP, request)
            }else{
                Log.d("SYNC", "enabled false")
                // WorkRequest builders tag each request with the worker's class name. Cancelling
                // by that tag therefore also cancels the PeriodicSync job enqueued above, along
                // with any other work of the same worker class.
                WorkManager.getInstance(this.context)
                        .cancelAllWorkByTag(SyncrhonizeWorkManager::class.java.name)

            }

            // Written after scheduling or cancelling. A null argument reaches this line only after
            // the cancel branch has run, and then !! throws, so the stored flag keeps its old
            // value.
            setBoolean(PERIODIC_SYNC_ENABLED, periodicSyncEnabled!!)
        }

    /**
     * Timeout of the recognize activity
     */
    var recognizeActivityTimeout : Int
        get() = getInt(
                RECOGNIZE_ACTIVITY_TIMEOUT, 0)
        set(timeout) {
            setInt(
                    RECOGNIZE_ACTIVITY_TIMEOUT, timeout)
        }


    /**
     * Time of the last synchronization
     */
    var lastSyncTime : Long?
        get() = getLong(
                LAST_SYNC_TIME, 0L)
        set(lastSyncTime) {
            // Reads 0 when absent. It is stored as a Long so that values beyond the Int range fit.
            setLong(
                    LAST_SYNC_TIME, lastSyncTime!!)
        }

    /**
     * Builds the text from fresh reads of each property, so it reflects what is stored at the
     * moment of the call. isWhiteLabel, cropSize, totalRecognized, removedPersons, lastSyncTime,
     * both URLs and the private route key are left out.
     */
    override fun toString(): String {
        val sb = StringBuffer("Settings{")
        sb.append(", embedderVersion=").append(embedderVersion)
        sb.append(", facialRecognitionPrecision=").append(facialRecognitionPrecision)
        sb.append(", livenessEnabled=").append(isLivenessEnabled)
        sb.append(", activeLivenessEnabled=").append(isActiveLivenessEnabled)
        sb.append(", livenessBrightnessDisabled=").append(isLivenessBrightnessDisabled)
        sb.append(", livenessSingleFrame=").append(isLivenessSingleFrame)
        sb.append(", auditEnabled=").append(isAuditEnabled)
        sb.append(", auditWifiOnly=").append(isAuditWifiOnly)
        sb.append(", auditDisableAutoSend=").append(isAuditDisableAutoSend)
        sb.append(", auditBatch=").append(auditBatchSize)
        sb.append(", auditMaxRequests=").append(auditMaxRequests)
        sb.append(", defaultCamera=").append(defaultCamera)
        sb.append(", showMaskHelp=").append(isShowMaskHelp)
        sb.append(", hideFragmentSwitchCameraButton=").append(isHideFragmentSwitchCameraButton)
        sb.append(", hideFragmentTakePictureButton=").append(isHideFragmentTakePictureButton)
        sb.append(", hideFragmentFlashlightButton=").append(isHideFragmentFlashlightButton)
        sb.append(", hideFragmentFraudEvidenceUI=").append(isHideFragmentFraudEvidenceUi)
        sb.append(", frontFlashScaleXY=").append(frontFlashScaleXY)
        sb.append(", ellipseFrontFlash=").append(isEllipseFrontFlash)
        sb.append(", auditsNeedConfirmation=").append(isAuditsNeedConfirmation)
        sb.append(", timeToNewRecognize=").append(timeToNewRecognize)
        sb.append(", livenessSensitivity=").append(livenessSensitivity)
        sb.append(", livenessBlockTime=").append(livenessBlockTime)
        sb.append(", livenessBlockTimeIncrement=").append(livenessBlockTimeIncrement)
        sb.append(", centerMarginThreshold=").append(centerMarginThreshold)
        sb.append(", faceMinSize=").append(faceMinSize)
        sb.append(", faceDetThreshold=").append(faceDetThreshold)
        sb.append(", extraLivenessEnabled=").append(isExtraLivenessEnabled)
        sb.append(", periodicSyncEnabled=").append(isPeriodicSyncEnabled)
        sb.append(", recognizeActivityTimeout=").append(recognizeActivityTimeout)
        sb.append(", temporaryRegisterDays=").append(temporaryRegisterDays)
        sb.append(", showAdviceMessages=").append(isShowAdviceMessages)
        sb.append('}')
        return sb.toString()
    }

    /**
     * Falls back to SecretDefaults.privateRouteKey() only when the key is absent. This class never
     * writes that key, so the fallback is what it returns unless the key was stored some other
     * way.
     */
    fun getPrivateRouteKey(): String? {
        return getString(
                SECRET_API_PRIVATE_ROUTE_KEY,
                SecretDefaults.privateRouteKey())
    }

    /**
     * Assigning null removes the stored URL, so the next read returns SecretDefaults.apiUrl()
     * again. The same holds for auditUrl below.
     */
    var apiUrl: String?
        get() = getString(
                SECRET_API_URL,
                SecretDefaults.apiUrl())
        set(apiUrl) {
            setString(
                    SECRET_API_URL, apiUrl)
        }

    var auditUrl: String?
        get() = getString(
                SECRET_AUDIT_URL, SecretDefaults.auditUrl())
        set(auditUrl) {
            setString(
                    SECRET_AUDIT_URL, auditUrl)
        }

    /**
     * Serializes the same properties as toString, under the same names, into a compact JSON
     * string.
     */
    fun toJsonString(): String {
        return toJson().toString()
    }

    /**
     * The getters never yield null, because SharedPreferences returns the given default for an
     * absent key and putString with null removes the key rather than storing null. So every listed
     * key is always present in the output.
     */
    private fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("embedderVersion", embedderVersion)
        json.put("facialRecognitionPrecision", facialRecognitionPrecision)
        json.put("livenessEnabled", isLivenessEnabled)
        json.put("activeLivenessEnabled", isActiveLivenessEnabled)
        json.put("livenessBrightnessDisabled", isLivenessBrightnessDisabled)
        json.put("livenessSingleFrame", isLivenessSingleFrame)
        json.put("auditEnabled", isAuditEnabled)
        json.put("auditWifiOnly", isAuditWifiOnly)
        json.put("auditDisableAutoSend", isAuditDisableAutoSend)
        json.put("auditBatch", auditBatchSize)
        json.put("auditMaxRequests", auditMaxRequests)
        json.put("defaultCamera", defaultCamera)
        json.put("showMaskHelp", isShowMaskHelp)
        json.put("hideFragmentSwitchCameraButton", isHideFragmentSwitchCameraButton)
        json.put("hideFragmentTakePictureButton", isHideFragmentTakePictureButton)
        json.put("hideFragmentFlashlightButton", isHideFragmentFlashlightButton)
        json.put("hideFragmentFraudEvidenceUI", isHideFragmentFraudEvidenceUi)
        json.put("frontFlashScaleXY", frontFlashScaleXY)
        json.put("ellipseFrontFlash", isEllipseFrontFlash)
        json.put("auditsNeedConfirmation", isAuditsNeedConfirmation)
        json.put("timeToNewRecognize", timeToNewRecognize)
        json.put("livenessSensitivity", livenessSensitivity)
        json.put("livenessBlockTime", livenessBlockTime)
        json.put("livenessBlockTimeIncrement", livenessBlockTimeIncrement)
        json.put("centerMarginThreshold", centerMarginThreshold)
        json.put("faceMinSize", faceMinSize)
        json.put("faceDetThreshold", faceDetThreshold)
        json.put("extraLivenessEnabled", isExtraLivenessEnabled)
        json.put("periodicSyncEnabled", isPeriodicSyncEnabled)
        json.put("recognizeActivityTimeout", recognizeActivityTimeout)
        json.put("temporaryRegisterDays", temporaryRegisterDays)
        json.put("showAdviceMessages", isShowAdviceMessages)
        return json
    }
}
