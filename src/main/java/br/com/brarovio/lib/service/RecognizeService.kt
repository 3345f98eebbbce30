package br.com.brarovio.lib.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import app.util.FileUtils
import auth2.AuthChecker
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import model.Person
import org.json.JSONObject

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class RecognizeService : IntentService(RECOGNIZE_SERVICE), AuthChecker {

    private lateinit var resultReceiver: ResultReceiver

    /**
     * Método que verifica se existe uma pessoa reconhecida que possa ser promovida a pessoa
     * reconhecida corretamente
     * @param externalId Identificador externo do APP cliente referente a pessoa
     * @param companyId ID da companhia
     * @return Person Pessoa que teve o reconhecimento facial confirmado, ou null
     */
    private fun getSelectedMatchedPerson(externalId: String, companyId: String): Person? {
        var selectedPerson: Person? = null
        // The loop does not stop at the first hit, so with duplicates the last matching item in
        // FileUtils.items wins. companyId is compared against embeddingPath.
        FileUtils.items.forEach {
            if (externalId == it.externalId && companyId == it.embeddingPath) {
                selectedPerson = it
            }
        }
        return selectedPerson
    }

    /**
     * Método que força o reconhecimento facial de uma pessoa sem realizar o processo de reconhecimento facial
     * @param intent Intent originado da Lib
     * @param resultReceiver ResultReceiver
     */
    private fun handleActionForceRecognize(intent: Intent, resultReceiver: ResultReceiver) {
        val bundle: Bundle
        val jsonObject =
            JSONObject(intent.getStringExtra(PARAM_JSON_OBJECT)!!)
        // Both keys must be present. A missing one is answered with code 101 before any value is
        // read.
        if (!jsonObject.has("external_id")) {
            bundle = FileUtils.buildResultBundle(
                CODE.MISSING_PARAM, "missing_parameter",
                applicationContext.getString(R.string.need_external_id)
            )
            resultReceiver.send(CODE.MISSING_PARAM, bundle)
            return
        }
        if (!jsonObject.has("company_id")) {
            bundle = FileUtils.buildResultBundle(
                CODE.MISSING_PARAM, "missing_parameter",
                applicationContext.getString(R.string.need_company_id)
            )
            resultReceiver.send(CODE.MISSING_PARAM, bundle)
            return
        }

        val externalId = jsonObject.getString("external_id")
        val companyId = jsonObject.getString("company_id")

        /**
         * Caso não seja uma pessoa que teve o reconhecimento facial confirmado uma confusão s receber uma pessoa que teve o reconhecimento facial confirmado
         * aborta todo o processo forçado de reconhecimento facial
         */
        val person = getSelectedMatchedPerson(externalId, companyId)
        // Code 111 echoes the external_id so the caller can tell which request had no match.
        if(person == null) {
            val bundle: Bundle = FileUtils.buildResultBundle(
                CODE.NO_RECENT_CONFUSION,
                "no_recent_confusion",
                applicationContext.getString(R.string.need_confusion)
            )
            bundle.putString("external_id", externalId)
            resultReceiver.send(CODE.NO_RECENT_CONFUSION, bundle)
            return
        }

        // Mutates the Person held in FileUtils.items, stamping the confirmation time in epoch
        // milliseconds.
        person.lastRecognized = System.currentTimeMillis()
        val newBundle = getSuccessBundle().apply {
            putString("external_id", externalId)
            putString("company_id", companyId)
            putString("message", applicationContext.getString(R.string.recognize_success))
            // audit_id is always sent empty on this path.
            putString("audit_id", "")
        }
        resultReceiver.send(CODE.SUCCESS, newBundle)
    }
    /**
     * Método principal do serviço IntentService
     * @param intent Intent originado da Lib
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            // Required for every intent, even one whose action is then ignored.
            // startRecognizeAction and launch always set it.
            resultReceiver =
                intent.getParcelableExtra<ResultReceiver>(PARAM_RESULT_RECEIVER)!!

            if (isAuthenticated(applicationContext, resultReceiver)) {
                when (intent.action) {
                    ACTION_FORCE_RECOGNIZE -> {
                        handleActionForceRecognize(intent, resultReceiver)
                    }
                }
            }
        }
    }

    companion object RecognizeActionStarter {
        /**
         * Starts this service to perform action recognize with the given parameters. If
         * the service is already performing a task this action will be queued.
         *
         * @see IntentService
         *
         */
        const val TAG = "RECOGNIZE-SERVICE"
        private const val ACTION_FORCE_RECOGNIZE =
        "br.com.brarovio.lib.service.action.FORCERECOGNIZE"
        private const val PARAM_RESULT_RECEIVER =
        "br.com.brarovio.lib.service.action.RESULTRECEIVER"
        private const val PARAM_JSON_OBJECT = "br.com.brarovio.lib.service.action.JSONOBJECT"
        private const val FORCE_RECOGNIZE = "force_recognize"
        private const val RECOGNIZE_SERVICE = "RecognizeService"




        @JvmStatic
        fun startRecognizeAction(
            context: Context,
            resultReceiver: ResultReceiver, data: JSONObject, method: String
        ) {
            launch(context, resultReceiver, data, method)
        }

        fun launch(
            context: Context,
            resultReceiver: ResultReceiver, data: JSONObject, method: String
        ) {
            val intent = Intent(context, RecognizeService::class.java).apply {
                // Any method other than force_recognize produces an intent with no action and no
                // JSON. onHandleIntent still checks authentication for it but then ignores it.
                when (method) {
                    FORCE_RECOGNIZE -> {
                        action = ACTION_FORCE_RECOGNIZE
                        putExtra(PARAM_JSON_OBJECT, data.toString())
                    }
                }
                putExtra(PARAM_RESULT_RECEIVER, resultReceiver)
            }
            context.startService(intent)
        }
    }
}
