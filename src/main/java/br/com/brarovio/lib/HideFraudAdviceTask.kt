/*
 * When the timer fires, launches hideFraudAdviceCoroutine on the main dispatcher, since views must
 * be changed from the main thread.
 */
package br.com.brarovio.lib

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.TimerTask

class HideFraudAdviceTask(private val fragment: CameraFragment) : TimerTask() {
    override fun run() {
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            hideFraudAdviceCoroutine(fragment)
        }
    }
}
