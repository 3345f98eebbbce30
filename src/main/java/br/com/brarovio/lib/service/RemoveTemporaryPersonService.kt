/*
 * Deletes a locally stored person, identified only by external id, on an IntentService worker
 * thread and reports back through a ResultReceiver supplied by the caller. The companion's
 * removeTemporaryPerson builds the Intent. onHandleIntent saves the receiver, checks
 * isAuthenticated and routes the action to handleActionRemoveProfile. That method rejects an empty
 * id, confirms the person exists, calls deleteLocalPerson, rebuilds the FaceIndex tree and sends
 * CODE.SUCCESS with the id and a removed flag. A failure sends MISSING_PARAM or PERSON_NOT_FOUND
 * and stops there.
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
 * Exclui registros locais (armazenados offline), adicionados não no servidor.
 */
class RemoveTemporaryPersonService : IntentService(REMOVE_TEMP_PERSON_SERVICE), AuthChecker {

    /**
     * Assigned in onHandleIntent before validatePersonToRemove reads it, because that helper uses
     * this field and not the handler's parameter.
     */
    private lateinit var resultReceiver: ResultReceiver

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            // A missing receiver extra makes the !! throw, so no result is sent at all.
            resultReceiver = intent.getParcelableExtra<ResultReceiver>(PARAM_RESULT_RECEIVER)!!
            if (isAuthenticated(applicationContext, resultReceiver)){
                when(intent.action) {
                    // Any other action is dropped without a reply.
                    ACTION_REMOVE_TEMP_PERSON -> handleActionRemoveProfile(intent, resultReceiver)
                }
            }
        }
    }

    /**
     * Lida com o comando ACTION_REMOVE_TEMP_PERSON em uma {@link RemoveTemporaryPersonService}.
     *
     */
    private fun handleActionRemoveProfile(intent: Intent, resultReceiver: ResultReceiver) {
        val externalId = intent.getStringExtra(PARAM_PERSON_OBJECT)

        // An empty id is answered with MISSING_PARAM, while an absent extra throws at the !!.
        if (externalId!!.isEmpty())
            resultReceiver.send(CODE.MISSING_PARAM, FileUtils.buildResultBundle(CODE.MISSING_PARAM, "missing_parameter", getString(R.string.missing_params)))
        else {
            // The lookup takes no company, unlike the company-scoped check in RemovePersonService.
            // A false result means PERSON_NOT_FOUND was already sent.
            if (validatePersonToRemove(externalId)){

                PersonRepository.getInstance(applicationContext).deleteLocalPerson(externalId)
                val resultBundle: Bundle = getSuccessBundle()
                resultBundle.putString("external_id", externalId)
                resultBundle.putBoolean("removed", true)

                // Rebuilt after deleteLocalPerson so the index no longer holds the deleted person.
                // It runs before the success reply is sent.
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
    private fun validatePersonToRemove(externalId: String): Boolean {
        val personEntity = PersonRepository.getInstance(applicationContext).getPersonByExternalId(externalId)

        if (personEntity == null){
            val resultBundle: Bundle = FileUtils.buildResultBundle(CODE.PERSON_NOT_FOUND, "person_not_found", getString(R.string.person_not_found))
            resultReceiver.send(CODE.PERSON_NOT_FOUND, resultBundle)
            return false
        }
        return true
    }

    companion object {
        private const val REMOVE_TEMP_PERSON_SERVICE = "RemoveTemporaryPersonService"
        /**
         * Same value as ACTION_REMOVE_PERSON in RemovePersonService; intents still reach the right
         * handler because each one names its service class explicitly.
         */
        private const val ACTION_REMOVE_TEMP_PERSON = "br.com.brarovio.lib.service.action.REMOVEPERSON"
        private const val PARAM_PERSON_OBJECT = "br.com.brarovio.lib.service.action.PERSONOBJECT"
        private const val PARAM_RESULT_RECEIVER = "br.com.brarovio.lib.service.action.RESULTRECEIVER"

        /**
         * Exclui um registro não existente no servidor da localbase utilizando {@link RemoveTemporaryPersonService}.
         *
         */
        @JvmStatic
        fun removeTemporaryPerson(context: Context, resultReceiver: ResultReceiver, externalId: String) {
            // The explicit class target sends this intent only to RemoveTemporaryPersonService,
            // whatever the action string is.
            val intent = Intent(context, RemoveTemporaryPersonService::class.java)
            intent.action = ACTION_REMOVE_TEMP_PERSON
            intent.putExtra(PARAM_PERSON_OBJECT, externalId)
            intent.putExtra(PARAM_RESULT_RECEIVER, resultReceiver)

            // Queued intents are handled one at a time on the service's worker thread.
            context.startService(intent)
        }
    }
}
