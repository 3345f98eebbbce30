/*
 * Awaits the deferred audit and stores its text under audit_id; a null deferred or a null result
 * stores the literal text "null".
 */
package br.com.brarovio.lib

import android.os.Bundle
import kotlinx.coroutines.Deferred

class AuditIdCoroutine(
    private val bundle: Bundle,
    private val deferredAudit: Deferred<*>?,
) {
    suspend operator fun invoke() {
        bundle.putString(KEY_AUDIT_ID, deferredAudit?.await().toString())
    }

    private val KEY_AUDIT_ID = "audit_id"
}
