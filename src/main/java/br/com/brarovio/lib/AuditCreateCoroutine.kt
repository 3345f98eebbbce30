/*
 * Creates the main audit for the first recognized person, or, when Storage.isMemoryCritical
 * rejects it, shows a disk-space notification through a helper kept on the fragment. The fragment
 * supplies the repositories, captured camera images, the fake flag and hash distances, and its
 * image list is cleared once either branch finishes normally.
 */
package br.com.brarovio.lib

import android.content.Intent
import android.util.Log
import app.audit.NotificationHelper
import model.Person
import app.util.FileUtils
import app.util.Storage

class AuditCreateCoroutine(
    private val fragment: RecognizeFragment,
    private val persons: MutableList<Person>,
) {
    private var audit: String? = null

    suspend operator fun invoke(): String? {
        // An audit is only created when Storage.isMemoryCritical(0.005f) returns true. Otherwise a
        // disk notification is shown and the result stays null.
        if (Storage.isMemoryCritical(0.005f)) {
            Log.d("BRAROVIO", "Criando audit principal")
            // Throws when persons is empty, when hashDistances has no entry for the first person's
            // externalId, or when getItems() is not an ArrayList.
            audit = fragment.mAuditRepository.createAudit(persons[0], FileUtils.sharedPath, System.currentTimeMillis().toString(), fragment.cameraImages.getItems() as ArrayList<String>, fragment.isFake, fragment.hashDistances[persons[0].externalId]!!)
        } else {
            if (fragment.mNotificationRepository == null) {
                // The helper is built once and reused by later calls through the fragment field.
                fragment.mNotificationRepository = NotificationHelper(fragment.requireContext(), Intent(), R.string.disk_usage_warning_title, R.string.disk_usage_warning_body, R.drawable.ic_disk_warning)
            }
            val available = Storage.formatSize(Storage.getInternalAvailableSpace())
            val total = Storage.formatSize(Storage.getInternalTotalSpace())
            // getString needs an attached fragment, so the check is repeated before each lookup;
            // an early return gives back the audit field as it stands and leaves cameraImages
            // uncleared.
            if (fragment.isFragmentDetached) {
                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                return audit
            }
            val mutableTextBody = String.format(fragment.getString(R.string.disk_usage_full_body), "$available/$total")
            if (fragment.isFragmentDetached) {
                Log.d("BRAROVIO-DEBUG", "fragment está detached, saindo....")
                return audit
            }
            fragment.mNotificationRepository?.show(mutableTextBody, fragment.getString(R.string.disk_usage_full_title))
        }
        fragment.cameraImages.clear()
        return audit
    }
}
