/*
 * Serves read and write requests for the library's Settings on the worker thread of an
 * IntentService, with replies going back through a ResultReceiver. Callers use
 * startActionUpdateOrRetrieveSettings, which packs the receiver and, for updates, the JSON text
 * into an Intent. Retrieval replies with the current Settings as JSON. An update parses the JSON,
 * checks each known key in a fixed order against its expected type, range or allowed values, and
 * writes each accepted value into Settings through putSetting, where some audit keys also trigger
 * notifications or service changes. The first invalid or missing required key stops the rest, and
 * the reply carries that error, a liveness-download request or the updated settings.
 */
package br.com.brarovio.lib.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import auth2.AuthChecker
import app.audit.NotificationHelper
import app.util.FileUtils
import app.util.Storage
import br.com.brarovio.lib.Brarovio
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import model.SettingOptions as SettingOption
import model.Settings
import org.json.JSONObject
import java.io.File

/**
 * The action strings choose the handler in onHandleIntent. The extra keys carry the caller's
 * ResultReceiver and, for updates only, the settings as JSON text made by toString, which
 * handleActionUpdateSettings parses again.
 */
private const val ACTION_UPDATESETTINGS = "br.com.brarovio.lib.service.action.UPDATESETTINGS"
private const val ACTION_RETRIEVESETTINGS = "br.com.brarovio.lib.service.action.RETRIEVESETTINGS"
private const val EXTRA_RESULTRECEIVER = "br.com.brarovio.lib.service.action.RESULTRECEIVER"
private const val EXTRA_JSONOBJECT = "br.com.brarovio.lib.service.action.JSONOBJECT"

// Setting value types checked by validateAndPutSetting
private const val TYPE_STRING = 1
private const val TYPE_NUMBER = 2
private const val TYPE_ENUM = 3
/**
 * validateAndPutSetting sends TYPE_BOOL, and any type id not listed above, to the boolean check.
 */
private const val TYPE_BOOL = 4

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * the request fields below are shared by the helper methods without locking. Each update clears
 * the error before it starts, and each intent gets a fresh Settings.
 */
class SettingsService : IntentService("SettingsService"), AuthChecker {

    /**
     * Built once in onCreate, before any intent is handled, from an empty Intent plus the
     * disk-usage title, body and icon resources. Only the auditEnabled branch of putSetting uses
     * it.
     */
    protected lateinit var mNotificationRepository: NotificationHelper
    override fun onCreate() {
        super.onCreate()
        mNotificationRepository = NotificationHelper(this,Intent(),R.string.disk_usage_info_title,R.string.disk_usage_info_body, R.drawable.ic_disk_warning)
    }

    /**
     * Both handlers assign this from the intent before they send anything.
     */
    private lateinit var resultReceiver: ResultReceiver
    /**
     * The parsed JSON of the current update. validateAndPutSetting reads each option's value from
     * it by name. Only update intents set it.
     */
    private lateinit var userSettings : JSONObject
    private lateinit var settings : Settings
    /**
     * Holds the first failure bundle of the current update, and stays null while every option so
     * far has passed or was absent. Each validateAndPutSetting call in handleActionUpdateSettings
     * is guarded by it.
     */
    private var settingBundleError : Bundle? = null

    /**
     * Points at the app's internal files directory and creates it with mkdir when absent. It is
     * only used to look for the liveness model file before an update reports success.
     */
    private val rootFile: File
        get() {
            val rootDirPath = applicationContext.filesDir.absolutePath
            val rootDir = File(rootDirPath)
            if (!rootDir.exists()) {
                rootDir.mkdir()
            }
            return File(rootDir.absolutePath)
        }

    override fun onHandleIntent(intent: Intent?) {
        // Settings is rebuilt for every intent, so each request starts from whatever
        // Settings(this) loads rather than from an object left over from the previous intent.
        settings = Settings(this)
        // A null intent or any other action is ignored, so nothing is sent and the caller's
        // receiver never fires.
        when (intent?.action) {
            ACTION_UPDATESETTINGS -> {
                handleActionUpdateSettings(intent)
            }
            ACTION_RETRIEVESETTINGS -> {
                handleActionRetrieveSettings(intent)
            }
        }
    }

    private fun handleActionRetrieveSettings(intent: Intent?) {
        if (intent != null) {
            // The !! throws NullPointerException when the extra is missing.
            // startActionUpdateOrRetrieveSettings always adds it.
            resultReceiver = intent.getParcelableExtra(EXTRA_RESULTRECEIVER)!!
            val bundle = getSuccessBundle()
            // The reply carries Settings.toJsonString under "settings" and is sent with
            // CODE.SUCCESS.
            bundle.putString("settings", settings.toJsonString())
            resultReceiver.send(CODE.SUCCESS, bundle)
        }
    }

    private fun handleActionUpdateSettings(intent: Intent?) {
        if (intent != null) {
            resultReceiver = intent.getParcelableExtra(EXTRA_RESULTRECEIVER)!!
            // Only update intents carry EXTRA_JSONOBJECT. JSONObject(...) throws JSONException on
            // malformed text, which ends the handler before any reply is sent.
            val settingsString = intent.getStringExtra(EXTRA_JSONOBJECT)!!
            userSettings = JSONObject(settingsString)
            // The field survives between intents. Without this reset, an error left by an earlier
            // update would skip every option here.
            settingBundleError = null

            // Options are checked and applied one at a time in this order. Once one fails, every
            // later guard is false, so no later key is read or written. Keys before it have
            // already gone through putSetting and stay applied; nothing here rolls them back.
            // embedderVersion, checked first, passes only as the exact string "v2" or "v3".
            if (settingBundleError == null) {
                validateAndPutSetting(
                    SettingOption(
                        "embedderVersion",
                        TYPE_ENUM,
                        false,
                        enumItems = arrayListOf("v2","v3")
                    )
                )
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("defaultCamera",TYPE_NUMBER,true, 0, 1))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("livenessSensitivity",TYPE_NUMBER,false, 1, 3))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("livenessBlockTimeIncrement",TYPE_NUMBER,true))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("livenessBlockTime",TYPE_NUMBER,true))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("timeToNewRecognize",TYPE_NUMBER,true, 2, 5))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("totalRecognized", TYPE_NUMBER, false,1,5))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(
                    SettingOption(
                        "recognitionThreshold",
                        TYPE_NUMBER,
                        false,
                        0,
                        1
                    )
                )
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("facialRecognitionPrecision",TYPE_STRING,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("livenessEnabled",TYPE_BOOL,true))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("extraLivenessEnabled",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("activeLivenessEnabled",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("livenessBrightnessDisabled",TYPE_BOOL,true))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("livenessSingleFrame",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("periodicSyncEnabled",TYPE_BOOL,true))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("recognizeActivityTimeout",TYPE_NUMBER,false,0))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("temporaryRegisterDays",TYPE_NUMBER,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("auditEnabled",TYPE_BOOL,true))
            }
            // auditWifiOnly must be handled before auditDisableAutoSend. putSetting passes
            // settings.isAuditWifiOnly to Brarovio.setAuditService, so this order makes it see the
            // value from this same request.
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("auditWifiOnly",TYPE_BOOL,true))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("auditDisableAutoSend",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("auditBatch",TYPE_NUMBER,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("auditMaxRequests",TYPE_NUMBER,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(
                    SettingOption(
                        "centerMarginThreshold",
                        TYPE_NUMBER,
                        false,
                        0,
                        1
                    )
                )
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("faceMinSize",TYPE_NUMBER,false,0,1))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("faceDetThreshold",TYPE_NUMBER,false,0,1))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("showMaskHelp",TYPE_BOOL,true))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("hideFragmentSwitchCameraButton",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("hideFragmentTakePictureButton",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("hideFragmentFlashlightButton",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("hideFragmentFraudEvidenceUI",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("frontFlashScaleXY",TYPE_STRING,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("ellipseFrontFlash",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("secretApiUrl",TYPE_STRING,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("secretAuditUrl",TYPE_STRING,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("auditsNeedConfirmation",TYPE_BOOL,false))
            }
            if (settingBundleError == null) {
                validateAndPutSetting(SettingOption("showAdviceMessages",TYPE_BOOL,false))
            }

            // A stored error takes priority. Otherwise, if liveness or active liveness is on and
            // liveness_ssd_v1.tflite is missing from filesDir, the reply is
            // getLivenessDownloadAgainBundle with a user-facing message instead of success. The ==
            // true tests treat a null flag as off. Settings written above stay written in that
            // case.
            val bundle = settingBundleError ?:
                    if (!File(rootFile.path,"liveness_ssd_v1.tflite").exists() && (settings.isActiveLivenessEnabled == true || settings.isLivenessEnabled == true)) {
                        val bundle = getLivenessDownloadAgainBundle()
                        Log.d("SETTINGS", settings.isLivenessEnabled.toString())
                        bundle.putString("message","O liveness está ativo! Refaça o download dos pesos para que funcione corretamente")
                        bundle
                    } else {
                        val bundle = getSuccessBundle()
                        bundle.putString("settings", settings.toJsonString())
                        bundle
                    }

            // The result code is read back from the bundle's "code" entry, so every bundle built
            // above needs one. Bundle.getInt returns 0 when the key is absent.
            resultReceiver.send(bundle.getInt("code"), bundle)
        }
    }


    /**
     * Passes only when the JSON value is a String. JSON numbers and booleans, and JSONObject.NULL
     * for a JSON null, fail with CODE.ERROR_PARAM.
     */
    private fun validateSettingTypeString(newSetting: SettingOption) : Bundle {
        return if (newSetting.value !is String) {
            FileUtils.buildResultBundle(CODE.ERROR_PARAM,"error_parameter",getString(R.string.error_param_type_string))
        } else {
            getSuccessBundle()
        }
    }

    /**
     * JSONObject.get returns Integer, Long or Double for JSON numbers, so these pass the type
     * test, but a quoted "5" is a String and fails. Each bound is applied only when it is set, and
     * the comparison is done as Float. For example, with rangeStart 1 and rangeEnd 3, a value of 4
     * fails the upper test and the message ends " 1-3", while 2.5 passes and is later truncated by
     * settingToInt.
     */
    private fun validateSettingTypeNumber(newSetting: SettingOption): Bundle {
        return if (newSetting.value !is Number) {
            FileUtils.buildResultBundle(CODE.ERROR_PARAM,"error_parameter",getString(R.string.error_param_type_number))
        } else {
            // The ?: 0 fallbacks only give min and max a value. The null checks below decide
            // whether each bound is applied.
            val min = (newSetting.rangeStart ?: 0) as Number
            val max = (newSetting.rangeEnd ?: 0) as Number
            if (newSetting.rangeStart != null && (newSetting.value as Number).toFloat() < min.toFloat() ) {
                FileUtils.buildResultBundle(CODE.ERROR_PARAM,"error_parameter",getString(R.string.error_param_range) + " " + newSetting.rangeStart + "-" + newSetting.rangeEnd)
            } else if (newSetting.rangeEnd != null && (newSetting.value as Number).toFloat() > max.toFloat()) {
                FileUtils.buildResultBundle(CODE.ERROR_PARAM,"error_parameter",getString(R.string.error_param_range) + " " + newSetting.rangeStart + "-" + newSetting.rangeEnd)
            } else getSuccessBundle()
        }
    }

    /**
     * Only real JSON true or false pass. The string "true" is rejected here, even though
     * settingToBool would read it as true.
     */
    private fun validateSettingTypeBool(newSetting: SettingOption): Bundle {
        return when (newSetting.value) {
            is Boolean -> {
                getSuccessBundle()
            }
            else -> {
                FileUtils.buildResultBundle(CODE.ERROR_PARAM,"error_parameter",getString(R.string.error_param_type_bool))
            }
        }
    }

    /**
     * The enumItems!! throws if an enum option is built without items. contains uses equals, so
     * "v2" matches but "V2" and the number 2 do not. On failure, the allowed values are appended,
     * separated by commas.
     */
    private fun validateSettingTypeEnumList(newSetting: SettingOption): Bundle {
        return if (!newSetting.enumItems!!.contains(newSetting.value)) {
            FileUtils.buildResultBundle(CODE.ERROR_PARAM,"error_parameter",getString(R.string.error_param_not_in_enum_list) + " " + newSetting.enumItems.joinToString(", "))
        } else getSuccessBundle()
    }

    /**
     * An absent key on an option whose isRequired is false gives a null message and changes
     * nothing. An absent required key gives a CODE.MISSING_PARAM bundle. A present key is checked
     * by type. Only a bundle whose "status" is "success" leads to putSetting. Any other bundle
     * gets the option name under "parameter" and becomes settingBundleError, which the caller's
     * guards then see.
     */
    private fun validateAndPutSetting(newSetting: SettingOption) {
        val message : Bundle? =
            if (userSettings.has(newSetting.name)) {
                // Keeping the raw JSON value on newSetting lets the type checks and putSetting
                // read it without passing it separately.
                newSetting.value = userSettings.get(newSetting.name)
                when (newSetting.type) {
                    TYPE_STRING -> validateSettingTypeString(newSetting)
                    TYPE_NUMBER -> validateSettingTypeNumber(newSetting)
                    TYPE_ENUM -> validateSettingTypeEnumList(newSetting)
                    else -> validateSettingTypeBool(newSetting)
                }
            } else {
                if (newSetting.isRequired) {
                    FileUtils.buildResultBundle(CODE.MISSING_PARAM,"missing_parameter",getString(R.string.error_param_missing))
                } else null
            }
        if (message != null) {
            if (message.getString("status") == "success") {
                putSetting(newSetting)
            } else {
                message.putString("parameter", newSetting.name)
                settingBundleError = message
            }
        }
    }

    /**
     * Dispatches on the option name. Each branch converts the value, compares it with the current
     * Settings value through isDifferent, and writes only on change. The side effects in the audit
     * and embedderVersion branches therefore fire only when a value actually changes. A name
     * without a branch is checked by validateAndPutSetting but changes nothing here.
     */
    private fun putSetting(newSetting: SettingOption) {
        when (newSetting.name) {
            "defaultCamera" -> {
                // settingToInt drops the fraction, so a JSON 2.7 is compared and stored as 2.
                if (isDifferent(settings.defaultCamera,settingToInt(newSetting.value!!))) {
                    settings.defaultCamera = settingToInt(newSetting.value!!)
                }
            }
            "livenessSensitivity" -> {
                if (isDifferent(settings.livenessSensitivity,settingToInt(newSetting.value!!))) {
                    settings.livenessSensitivity = settingToInt(newSetting.value!!)
                }
            }
            "livenessBlockTimeIncrement" -> {
                if (isDifferent(settings.livenessBlockTimeIncrement,settingToInt(newSetting.value!!))) {
                    settings.livenessBlockTimeIncrement = settingToInt(newSetting.value!!)
                }
            }
            "livenessBlockTime" -> {
                if (isDifferent(settings.livenessBlockTime,settingToInt(newSetting.value!!))) {
                    settings.livenessBlockTime = settingToInt(newSetting.value!!)
                }
            }
            "periodicSyncEnabled" -> {
                if (isDifferent(settings.isPeriodicSyncEnabled,settingToBool(newSetting.value!!))) {
                    settings.isPeriodicSyncEnabled = settingToBool(newSetting.value!!)
                }
            }
            "timeToNewRecognize" -> {
                if (isDifferent(settings.timeToNewRecognize,settingToInt(newSetting.value!!))) {
                    settings.timeToNewRecognize = settingToInt(newSetting.value!!)
                }
            }
            "totalRecognized" -> {
                if (isDifferent(settings.totalRecognized, settingToInt(newSetting.value!!))) {
                    settings.totalRecognized = settingToInt(newSetting.value!!)
                }
            }
            "facialRecognitionPrecision" -> {
                if (isDifferent(settings.facialRecognitionPrecision,settingToString(newSetting.value!!))) {
                    settings.facialRecognitionPrecision = settingToString(newSetting.value!!)
                }
            }
            "livenessEnabled" -> {
                if (isDifferent(settings.isLivenessEnabled, settingToBool(newSetting.value!!))) {
                    settings.isLivenessEnabled = settingToBool(newSetting.value!!)
                }
            }
            "extraLivenessEnabled" -> {
                if (isDifferent(settings.isExtraLivenessEnabled, settingToBool(newSetting.value!!))) {
                    settings.isExtraLivenessEnabled = settingToBool(newSetting.value!!)
                }
            }
            "activeLivenessEnabled" -> {
                if (isDifferent(settings.isActiveLivenessEnabled, settingToBool(newSetting.value!!))) {
                    settings.isActiveLivenessEnabled = settingToBool(newSetting.value!!)
                }
            }
            "livenessBrightnessDisabled" -> {
                if (isDifferent(settings.isLivenessBrightnessDisabled, settingToBool(newSetting.value!!))) {
                    settings.isLivenessBrightnessDisabled = settingToBool(newSetting.value!!)
                }
            }
            "livenessSingleFrame" -> {
                if (isDifferent(settings.isLivenessSingleFrame, settingToBool(newSetting.value!!))) {
                    settings.isLivenessSingleFrame = settingToBool(newSetting.value!!)
                }
            }
            "recognizeActivityTimeout" -> {
                if (isDifferent(settings.recognizeActivityTimeout, settingToInt(newSetting.value!!))) {
                    settings.recognizeActivityTimeout = settingToInt(newSetting.value!!)
                }
            }
            "auditEnabled" -> {
                if (isDifferent(settings.isAuditEnabled, settingToBool(newSetting.value!!))) {
                    settings.isAuditEnabled = settingToBool(newSetting.value!!)
                    // The notification is shown only when auditing switches on. Its body is
                    // formatted with available and total internal space, for example
                    // "<available>/<total>" as produced by Storage.formatSize.
                    if (settings.isAuditEnabled!!) {
                        val message = String.format(getString(R.string.disk_usage_info_body),"${Storage.formatSize(Storage.getInternalAvailableSpace())}/${Storage.formatSize(Storage.getInternalTotalSpace())}")
                        val title = getString(R.string.disk_usage_info_title)
                        mNotificationRepository.show(message,title)
                    }
                }
            }
            "auditWifiOnly" -> {
                if (isDifferent(settings.isAuditWifiOnly, settingToBool(newSetting.value!!))) {
                    settings.isAuditWifiOnly = settingToBool(newSetting.value!!)
                    // The stored flag and Brarovio.changeConnectionType both receive the new
                    // value, and only on change.
                    Brarovio.changeConnectionType(applicationContext,settingToBool(newSetting.value!!))
                }
            }
            "auditDisableAutoSend" -> {
                if (isDifferent(settings.isAuditDisableAutoSend, settingToBool(newSetting.value!!))) {
                    settings.isAuditDisableAutoSend = settingToBool(newSetting.value!!)
                    // Passes the new auto-send flag together with the stored isAuditWifiOnly. The
                    // !! throws if that flag is null.
                    Brarovio.setAuditService(applicationContext, settingToBool(newSetting.value!!),settings.isAuditWifiOnly!!)
                }
            }
            "auditBatch" -> {
                if (isDifferent(settings.auditBatchSize, settingToInt(newSetting.value!!))) {
                    settings.auditBatchSize = settingToInt(newSetting.value!!)
                    // Values below 1 are stored as 1, so 0 or -3 both end as 1. isDifferent
                    // compared the raw value, so sending 0 while the current value is 1 still
                    // writes 0 and then clamps it back to 1.
                    if (settings.auditBatchSize < 1) {
                        settings.auditBatchSize = 1
                    }
                }
            }
            "auditMaxRequests" -> {
                if (isDifferent(settings.auditMaxRequests, settingToInt(newSetting.value!!))) {
                    settings.auditMaxRequests = settingToInt(newSetting.value!!)
                    // Same lower clamp to 1 as auditBatch.
                    if (settings.auditMaxRequests < 1) {
                        settings.auditMaxRequests = 1
                    }
                }
            }
            "centerMarginThreshold" -> {
                if (isDifferent(settings.centerMarginThreshold, settingToFloat(newSetting.value!!))) {
                    settings.centerMarginThreshold = settingToFloat(newSetting.value!!)
                        // Keeps the value within 0 to 1: 1.5 becomes 1, and -0.2 becomes 0. The
                        // return only leaves putSetting early, because nothing follows the when.
                        if (settings.centerMarginThreshold > 1F) {
                            settings.centerMarginThreshold = 1F
                            return
                        }
                    if (settings.centerMarginThreshold < 0F) {
                        settings.centerMarginThreshold = 0F
                    }
                }
            }
            "faceMinSize" -> {
                if (isDifferent(settings.faceMinSize, settingToFloat(newSetting.value!!))) {
                    settings.faceMinSize = settingToFloat(newSetting.value!!)
                    // Same 0 to 1 clamp as centerMarginThreshold.
                    if (settings.faceMinSize > 1F) {
                        settings.faceMinSize = 1F
                        return
                    }
                    if (settings.faceMinSize < 0F) {
                        settings.faceMinSize = 0F
                    }
                }
            }
            "faceDetThreshold" -> {
                if (isDifferent(settings.faceDetThreshold, settingToFloat(newSetting.value!!))) {
                    settings.faceDetThreshold = settingToFloat(newSetting.value!!)
                    // Same 0 to 1 clamp as centerMarginThreshold.
                    if (settings.faceDetThreshold > 1F) {
                        settings.faceDetThreshold = 1F
                        return
                    }
                    if (settings.faceDetThreshold < 0F) {
                        settings.faceDetThreshold = 0F
                    }
                }
            }
            "showMaskHelp" -> {
                if (isDifferent(settings.isShowMaskHelp, settingToBool(newSetting.value!!))) {
                    settings.isShowMaskHelp = settingToBool(newSetting.value!!)
                }
            }
            "hideFragmentTakePictureButton" -> {
                if (isDifferent(settings.isHideFragmentTakePictureButton, settingToBool(newSetting.value!!))) {
                    settings.isHideFragmentTakePictureButton = settingToBool(newSetting.value!!)
                }
            }
            "hideFragmentSwitchCameraButton" -> {
                if (isDifferent(settings.isHideFragmentSwitchCameraButton, settingToBool(newSetting.value!!))) {
                    settings.isHideFragmentSwitchCameraButton = settingToBool(newSetting.value!!)
                }
            }
            "hideFragmentFlashlightButton" -> {
                if (isDifferent(settings.isHideFragmentFlashlightButton, settingToBool(newSetting.value!!))) {
                    settings.isHideFragmentFlashlightButton = settingToBool(newSetting.value!!)
                }
            }
            "hideFragmentFraudEvidenceUI" -> {
                if (isDifferent(settings.isHideFragmentFraudEvidenceUi, settingToBool(newSetting.value!!))) {
                    settings.isHideFragmentFraudEvidenceUi = settingToBool(newSetting.value!!)
                }
            }
            "ellipseFrontFlash" -> {
                if (isDifferent(settings.isEllipseFrontFlash, settingToBool(newSetting.value!!))) {
                    settings.isEllipseFrontFlash = settingToBool(newSetting.value!!)
                }
            }
            "frontFlashScaleXY" -> {
                if (isDifferent(settings.frontFlashScaleXY, settingToString(newSetting.value!!))) {
                    settings.frontFlashScaleXY = settingToString(newSetting.value!!)
                }
            }
            "showAdviceMessages" -> {
                if (isDifferent(settings.isShowAdviceMessages, settingToBool(newSetting.value!!))) {
                    settings.isShowAdviceMessages = settingToBool(newSetting.value!!)
                }
            }
            "temporaryRegisterDays" -> {
                if (isDifferent(settings.temporaryRegisterDays, settingToInt(newSetting.value!!))) {
                    settings.temporaryRegisterDays = settingToInt(newSetting.value!!)
                }
            }
            "embedderVersion" -> {
                if (isDifferent(settings.embedderVersion, settingToString(newSetting.value!!))) {
                    // A change goes through settings.revokeAuthAndSetEmbedderVersion rather than a
                    // plain assignment, so that call decides what else changes with the version.
                    settings.revokeAuthAndSetEmbedderVersion(settingToString(newSetting.value!!))
                }
            }
            "auditsNeedConfirmation" -> {
                if (isDifferent(settings.isAuditsNeedConfirmation, settingToBool(newSetting.value!!))) {
                    settings.isAuditsNeedConfirmation = settingToBool(newSetting.value!!)
                }
            }
            "secretApiUrl" -> {
                // The JSON keys secretApiUrl and secretAuditUrl map to Settings.apiUrl and
                // Settings.auditUrl.
                if (isDifferent(settings.apiUrl, settingToString(newSetting.value!!))) {
                    settings.apiUrl = settingToString(newSetting.value!!)
                }
            }
            "secretAuditUrl" -> {
                if (isDifferent(settings.auditUrl, settingToString(newSetting.value!!))) {
                    settings.auditUrl = settingToString(newSetting.value!!)
                }
            }
        }
    }

    /**
     * Relies on the number check having passed, otherwise the cast throws ClassCastException.
     * toInt drops the fraction toward zero: 3.9 gives 3, and -1.5 gives -1.
     */
    private fun settingToInt(setting: Any) : Int {
        return (setting as Number).toInt()
    }

    /**
     * Used for the 0 to 1 options. A Double loses precision beyond Float range, which those
     * options never reach after validation.
     */
    private fun settingToFloat(setting: Any) : Float {
        return (setting as Number).toFloat()
    }

    /**
     * The string options and embedderVersion were checked to be String, so this returns the same
     * text.
     */
    private fun settingToString(setting: Any) : String {
        return setting.toString()
    }

    /**
     * Kotlin's toBoolean returns true for "true" in any letter case and false for anything else.
     * Boolean true prints "true", so a validated boolean round-trips.
     */
    private fun settingToBool(setting: Any) : Boolean {
        return setting.toString().toBoolean()
    }

    /**
     * != uses equals, so boxed Int or Float values compare by value, and a null stored value
     * differs from any new value.
     */
    private fun isDifferent(oldSettingValue: Any?,newSettingValue: Any?): Boolean {
        return oldSettingValue != newSettingValue
    }

    companion object {
        @JvmStatic
        fun startActionUpdateOrRetrieveSettings(context: Context, resultReceiver: ResultReceiver, userSettings: JSONObject, update: Boolean = false) {
            val intent = Intent(context, SettingsService::class.java)
            if (update) {
                intent.action = ACTION_UPDATESETTINGS
                intent.putExtra(EXTRA_JSONOBJECT,userSettings.toString())
            } else {
                intent.action = ACTION_RETRIEVESETTINGS
            }
            intent.putExtra(EXTRA_RESULTRECEIVER, resultReceiver)
            context.startService(intent)
        }
    }
}
