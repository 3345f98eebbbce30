/*
 * Runs on the timer's thread, so it launches resetTextAdviceCoroutine on Dispatchers.Main within
 * the fragment's lifecycle scope instead of touching views directly.
 */
package br.com.brarovio.lib

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.TimerTask

class ResetTextAdviceTask(private val fragment: CameraFragment) : TimerTask() {
    override fun run() {
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            resetTextAdviceCoroutine(fragment)
        }
    }
}
