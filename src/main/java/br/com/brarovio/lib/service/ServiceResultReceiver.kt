package br.com.brarovio.lib.service

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

/**
 * Essa classe é usada para verificar os resultados dos serviços presentes neste pacote
 */
class ServiceResultReceiver(handler: Handler) : ResultReceiver(handler) {

    /**
     * setReceiver must be called before any result arrives. Otherwise, reading this lateinit
     * property throws.
     */
    private lateinit var callback: (resultCode: Int, resultData: Bundle) -> Unit

    /**
     * This runs on the thread of the Handler given to the constructor.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        callback(resultCode, resultData)
    }

    fun setReceiver(result: (resultCode: Int, resultData: Bundle) -> Unit) {
        callback = result
    }
}
