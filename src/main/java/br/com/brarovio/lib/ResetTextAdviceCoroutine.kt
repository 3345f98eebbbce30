/*
 * Hides the text advice view while holding uiMutex, exactly as hideTextAdviceCoroutine does.
 */
package br.com.brarovio.lib

import android.view.View
import kotlinx.coroutines.sync.withLock

internal suspend fun resetTextAdviceCoroutine(fragment: CameraFragment){
    fragment.uiMutex.withLock {
        fragment.textAdvice.visibility = View.GONE
    }
}
