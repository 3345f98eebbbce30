package br.com.brarovio.lib

import android.view.View
import kotlinx.coroutines.sync.withLock

internal suspend fun hideFraudAdviceCoroutine(fragment: CameraFragment){
    fragment.uiMutex.withLock {
        fragment.block = false
        // block is always cleared; the fraud views hide only when the fraud UI is not hidden
        // (that is, when setFraudEvidenceAndBlock showed them).
        if(!fragment.settings.isHideFragmentFraudEvidenceUi!!){
            fragment.fraudAdvice.visibility = View.GONE
            fragment.fraudBackground.visibility = View.GONE
            fragment.progressBar.visibility = View.GONE
        }
    }
}
