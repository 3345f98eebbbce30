package br.com.brarovio.lib

import app.audit.RealmManager

class RealmInitCoroutine {

    /**
     * Obtém a instância do RealmManager
     */
    suspend operator fun invoke() {
        // Only fetches the instance. Unlike initializeLib, it does not call init(context).
        RealmManager.getInstance()
    }
}
