/*
 * Hides the text advice view under uiMutex, serializing it with other locked UI changes.
 */
package br.com.brarovio.lib

import android.view.View
import kotlinx.coroutines.sync.withLock

internal suspend fun hideTextAdviceCoroutine(fragment: CameraFragment){
    fragment.uiMutex.withLock {
        fragment.textAdvice.visibility = View.GONE
    }
}
