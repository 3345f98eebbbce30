/*
 * Marks RecognizeFragment ready to recognize, setting both isReadyToRecognize and ready, only when
 * checkContextIsValid passes; otherwise it just logs.
 */
package br.com.brarovio.lib

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AnalysisLaunchCoroutine(
    private val fragment: RecognizeFragment,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // invoke returns as soon as this is scheduled in scope, so the check runs afterwards.
        scope.launch {
            if (fragment.checkContextIsValid()) {
                fragment.isReadyToRecognize.set(true)
                fragment.ready = true
                Log.d("BRAROVIO-DEBUG", "CONTEXTO NAO ERA NULO")
            } else {
                Log.d("BRAROVIO-DEBUG", "[INTERVAL]CONTEXTO ERA NULO. SAINDO....")
            }
        }
    }
}
