/*
 * Timer callback that moves onto the main thread through the fragment's lifecycle scope, so
 * hideTextAdviceCoroutine is cancelled with that lifecycle.
 */
package br.com.brarovio.lib

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.TimerTask

class HideTextAdviceTask(private val fragment: CameraFragment) : TimerTask() {
    override fun run() {
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            hideTextAdviceCoroutine(fragment)
        }
    }
}
