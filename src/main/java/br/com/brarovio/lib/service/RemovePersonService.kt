/*
 * Removes a person record, matched by external id and an optional company, on an IntentService
 * worker thread and reports the outcome through a ResultReceiver supplied by the caller. Callers
 * use the companion's removePerson, which packs the ids and the receiver into an Intent.
 * onHandleIntent stores the receiver, gates on isAuthenticated and routes the action to
 * handleActionRemovePerson. That method checks the input, confirms the person exists, deletes it
 * through PersonRepository, rebuilds the FaceIndex tree and sends CODE.SUCCESS. Each failed check
 * sends its own code and stops further work.
 */
package br.com.brarovio.lib.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import app.audit.PersonRepository
import app.face.FaceIndex
import app.util.FileUtils
import auth2.AuthChecker
import br.com.brarovio.lib.R
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE
import kotlin.jvm.JvmStatic

/**
 * Exclui um registro de um Provedor específico.
 */

class RemovePersonService : IntentService(REMOVE_PERSON_SERVICE), AuthChecker {

    /**
     * Set for each handled intent before any helper runs. validatePersonToRemove reads this field
     * rather than a parameter, so it must be assigned first or the lateinit access throws.
     */
    private lateinit var resultReceiver: ResultReceiver

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            // The receiver extra is required: without it the !! throws before any result can be
            // reported.
            resultReceiver = intent.getParcelableExtra<ResultReceiver>(PARAM_RESULT_RECEIVER)!!
            // When this returns false nothing more happens here, and any reply is left to
            // isAuthenticated, which is given the receiver.
            if (isAuthenticated(applicationContext, resultReceiver)){
                // Intents with any other action are ignored without a reply.
                when(intent.action) {
                    ACTION_REMOVE_PERSON -> handleActionRemovePerson(intent, resultReceiver)
                }
            }
        }
    }

    /**
     * Lida com o comando ACTION_REMOVE_PERSON em uma IntentService.
     *
     */
    private fun handleActionRemovePerson(intent: Intent, resultReceiver: ResultReceiver) {
        val externalId = intent.getStringExtra(PARAM_PERSON_OBJECT)
        val companyId = intent.getStringExtra(PARAM_COMPANY_OBJECT)
        // An empty company id becomes null, so lookup and removal get no company: "" gives null,
        // "42" stays "42", and null stays null.
        val companyValue: String? = if (companyId != null && companyId.isEmpty())
            null
        else
            companyId

        // Only an empty id gets a MISSING_PARAM reply; an absent extra throws at the !! instead.
        if (externalId!!.isEmpty())
            resultReceiver.send(CODE.MISSING_PARAM, FileUtils.buildResultBundle(CODE.MISSING_PARAM, "missing_parameter", getString(R.string.missing_params)))
        else {
            // When the person is missing, validatePersonToRemove has already sent
            // PERSON_NOT_FOUND, so this branch just ends.
            if (validatePersonToRemove(externalId, companyValue)) {
                PersonRepository.getInstance(applicationContext).removePerson(externalId, companyValue)
                val resultBundle: Bundle = getSuccessBundle()
                resultBundle.putString("external_id", externalId)
                resultBundle.putBoolean("removed", true)

                // The tree is rebuilt after the deletion so later face searches no longer hold the
                // removed person. Because this runs before the success reply, the caller hears
                // back only once the index is current.
                FaceIndex.getInstance(applicationContext).buildKdtree()

                resultReceiver.send(CODE.SUCCESS, resultBundle)
            }
        }
    }

    /**
     * Verifica se person existe
     *
     * @return `true` caso positivo
     */
    private fun validatePersonToRemove(externalId: String, companyId: String?): Boolean {
        // Search for the person by external id and company.
        val personEntity = PersonRepository.getInstance(applicationContext).getPersonByExternalIdAndCompany(externalId, companyId)

        if (personEntity == null){
            val resultBundle: Bundle = FileUtils.buildResultBundle(CODE.PERSON_NOT_FOUND, "person_not_found", getString(R.string.person_not_found))
            resultReceiver.send(CODE.PERSON_NOT_FOUND, resultBundle)
            return false
        }
        return true
    }

    companion object {
        private const val REMOVE_PERSON_SERVICE = "RemovePersonService"

        /**
         * Must match the action set in removePerson, because onHandleIntent dispatches on this
         * exact string.
         */
        private const val ACTION_REMOVE_PERSON = "br.com.brarovio.lib.service.action.REMOVEPERSON"
        private const val PARAM_PERSON_OBJECT = "br.com.brarovio.lib.service.action.PERSONOBJECT"
        private const val PARAM_COMPANY_OBJECT = "br.com.brarovio.lib.service.action.COMPANYOBJECT"
        private const val PARAM_RESULT_RECEIVER = "br.com.brarovio.lib.service.action.RESULTRECEIVER"

        /**
         * Exclui uma face de um determinado Provedor utilizando {@link RemovePersonService}.
         */
        @JvmStatic
        fun removePerson(context: Context, resultReceiver: ResultReceiver, externalId: String, companyId: String) {
            // companyId cannot be null here, but an empty string reaches the handler as null and
            // removes by external id with no company.
            val intent = Intent(context, RemovePersonService::class.java)
            intent.action = ACTION_REMOVE_PERSON
            intent.putExtra(PARAM_PERSON_OBJECT, externalId)
            intent.putExtra(PARAM_COMPANY_OBJECT, companyId)
            intent.putExtra(PARAM_RESULT_RECEIVER, resultReceiver)

            // startService queues the intent, and IntentService handles queued intents one at a
            // time, so removals run in the order they were started.
            context.startService(intent)
        }
    }

}
