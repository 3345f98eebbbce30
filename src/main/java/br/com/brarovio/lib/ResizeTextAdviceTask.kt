/*
 * On timer expiry, switches to the main thread in the fragment's lifecycle scope and runs
 * resizeTextAdviceCoroutine there, never on the timer thread.
 */
package br.com.brarovio.lib

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.TimerTask

class ResizeTextAdviceTask(private val fragment: CameraFragment) : TimerTask() {
    override fun run() {
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            resizeTextAdviceCoroutine(fragment)
        }
    }
}
