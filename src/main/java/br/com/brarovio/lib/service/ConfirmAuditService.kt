/*
 * Confirms or excludes an audit on a background worker: startAction packs a method name, a JSON
 * payload and a ResultReceiver into an intent, and onHandleIntent first passes the request through
 * the inherited isAuthenticated check, then runs the matching handler. Both handlers read an
 * audit_id from the JSON, ask AuditManager to change that audit, and answer through the receiver
 * with SUCCESS, MISSING_PARAM or AUDIT_NOT_FOUND. The receiver is kept in a field set at the start
 * of each intent, which the send helpers depend on.
 */
package br.com.brarovio.lib.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.ResultReceiver
import app.audit.AuditManager
import auth2.AuthChecker
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import org.json.JSONObject
import app.util.FileUtils

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class ConfirmAuditService : IntentService(CONFIRM_AUDIT_SERVICE), AuthChecker {

    companion object {
        private const val CONFIRM_AUDIT_SERVICE = "ConfirmAuditService"
        /**
         * Key under which the whole JSON payload travels as text, not just the id.
         */
        private const val AUDIT_ID = "auditId"
        private const val RESULT_RECEIVER = "resultReceiver"
        const val CONFIRM = "confirm"
        const val EXCLUDE = "exclude"

        /**
         * The action strings are the method names themselves; payload and receiver are attached
         * for any method, e.g. data {"audit_id":"42"} becomes the extra text {"audit_id":"42"}.
         */
        @JvmStatic
        fun startAction(context: Context, resultReceiver: ResultReceiver, method: String, data: JSONObject) {
            val intent = Intent(context, ConfirmAuditService::class.java).apply {
                when (method) {
                    CONFIRM -> action = CONFIRM
                    EXCLUDE -> action = EXCLUDE
                }
                putExtra(AUDIT_ID, data.toString())
                putExtra(RESULT_RECEIVER, resultReceiver)
            }
            context.startService(intent)

        }
    }

    private lateinit var resultReceiver: ResultReceiver
    private lateinit var auditRepository: AuditManager

    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            // Set before the auth check, which also receives it, and before dispatch, since
            // sendMissingParam and sendAuditNotFound read this field.
            resultReceiver = intent.getParcelableExtra<ResultReceiver>(RESULT_RECEIVER)!!
            auditRepository = AuditManager.getInstance(applicationContext)
            // When the check fails the intent ends here without any audit being changed.
            if (!isAuthenticated(applicationContext, resultReceiver)) return
            when (intent.action) {
                CONFIRM -> {
                    handleActionConfirmAudit(intent)
                }
                EXCLUDE -> {
                    handleActionExcludeAudit(intent)
                }
            }
        }
    }

    /**
     * Handle action ExcludeAudit in the provided background thread with the provided
     * parameters.
     */
    fun handleActionExcludeAudit(intent: Intent) {
        val excludeJSON = intent.getStringExtra(AUDIT_ID)!!
        val excludeJSONObject = JSONObject(excludeJSON)

        // A missing audit_id ends with MISSING_PARAM before the repository is touched.
        if (!excludeJSONObject.has("audit_id")) {
            sendMissingParam()
            return
        }
        val auditId = excludeJSONObject.getString("audit_id")
        // A false return from excludeAudit is reported as AUDIT_NOT_FOUND; the success message is
        // sent only on true.
        if (!auditRepository.excludeAudit(auditId)) {
            sendAuditNotFound()
            return
        }

        val bundle = getSuccessBundle()
        bundle.putString("message", applicationContext.getString(R.string.audit_excluded))
        resultReceiver.send(CODE.SUCCESS, bundle)
    }

    /**
     * Uses the resultReceiver field, so it may be called only after onHandleIntent has set it for
     * the current intent.
     */
    fun sendMissingParam() {
        val bundle = FileUtils.buildResultBundle(
            CODE.MISSING_PARAM,
            "missing_parameter",
            applicationContext.getString(R.string.missing_params)
        )
        resultReceiver.send(CODE.MISSING_PARAM, bundle)
    }

    fun sendAuditNotFound() {
        val bundle = FileUtils.buildResultBundle(
            CODE.AUDIT_NOT_FOUND,
            "audit_not_found",
            applicationContext.getString(R.string.audit_not_found)
        )
        resultReceiver.send(CODE.AUDIT_NOT_FOUND, bundle)
    }

    /**
     * Handle action ConfirmAudit in the provided background thread with the provided
     * parameters.
     */
    fun handleActionConfirmAudit(intent: Intent) {
        val confirmJSON = intent.getStringExtra(AUDIT_ID)!!
        val confirmJSONObject = JSONObject(confirmJSON)

        if (!confirmJSONObject.has("audit_id")) {
            sendMissingParam()
            return
        }

        val auditId = confirmJSONObject.getString("audit_id")
        // Same flow as exclusion: for {"audit_id":"42"}, confirmAudit("42") returning true yields
        // SUCCESS and false yields AUDIT_NOT_FOUND.
        if (!auditRepository.confirmAudit(auditId)) {
            sendAuditNotFound()
            return
        }

        val bundle = getSuccessBundle()
        bundle.putString("message", applicationContext.getString(R.string.audit_confirmed))
        resultReceiver.send(CODE.SUCCESS, bundle)
    }
}
