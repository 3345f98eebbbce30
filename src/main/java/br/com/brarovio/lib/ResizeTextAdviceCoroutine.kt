/*
 * Under uiMutex, hides the text advice view and sets its text size to 24 dip in one locked step.
 */
package br.com.brarovio.lib

import android.util.TypedValue
import android.view.View
import kotlinx.coroutines.sync.withLock

internal suspend fun resizeTextAdviceCoroutine(fragment: CameraFragment){
    fragment.uiMutex.withLock {
        fragment.textAdvice.visibility = View.GONE
        fragment.textAdvice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
    }
}
