/*
 * Turns asynchronous repository work on audits into blocking calls. Each method launches a
 * coroutine on the IO dispatcher, which stores its result in a local variable and then releases a
 * one-shot CountDownLatch; the calling thread waits on that latch before returning the value.
 * getInstance shares one instance, whose Settings decide whether a new audit starts active.
 */
package app.audit

import android.content.Context
import android.util.Log
import app.persistence.PersonAuditRepository
import io.realm.RealmList
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.Person
import model.PersonAuditQueue
import model.Settings

/**
 * The constructor is private, so instances come only from getInstance.
 */
class AuditManager private constructor(context: Context) {

    val store: PersonAuditRepository = PersonAuditRepository()
    val settings: Settings = Settings(context)

    fun count(): Int {
        var count = 0
        val c = CountDownLatch(1)

        CoroutineScope(Dispatchers.IO).launch {
            count = store.countAudits()
            c.countDown()
        }

        // Blocks until the coroutine counts down. The latch also makes the value written on the IO
        // thread visible to this thread.
        c.await()
        return count
    }

    fun createAudit(
        person: Person,
        camera: String?,
        currentTimestamp: String,
        base64Images: ArrayList<String>,
        fake: Boolean?,
        recognizeDistance: Double
    ): String {
        // This stays empty when no images are passed, so an empty return means nothing was stored.
        var auditId = ""
        val c = CountDownLatch(1)

        CoroutineScope(Dispatchers.IO).launch {
            val realmImages = RealmList<String>()
            realmImages.addAll(base64Images)
            Log.d("ACME-AUDIT", "creating audit with ${realmImages.size} images ")

            // With zero images nothing is inserted, but the latch is still released below.
            if (realmImages.size > 0) {
                val audit = PersonAuditQueue()
                audit.setExternalId(person.externalId)
                // The audit's id is a new random UUID, not an id taken from the person.
                auditId = UUID.randomUUID().toString()
                audit.setId(auditId)
                audit.setLastRecognized(person.lastRecognized)
                audit.setAuditImages(realmImages)
                // When the settings require confirmation, the audit is stored inactive until
                // confirmAudit activates it through markActive. For example, a true setting stores
                // active = false.
                audit.setActive(!settings.isAuditsNeedConfirmation!!)
                audit.setCamera(camera)
                audit.setCompanyId(person.thumbnailPath)
                audit.setFake(fake)
                audit.setRecognizeDistance(recognizeDistance)
                store.insertAudit(audit)
            }

            // This sits outside the if, so await returns on both the insert path and the
            // empty-image path.
            c.countDown()
        }

        c.await()
        return auditId
    }

    fun loadAudits(size: Int): ArrayList<PersonAuditQueue> {
        var audits: java.util.ArrayList<PersonAuditQueue> = arrayListOf()
        val c = CountDownLatch(1)

        CoroutineScope(Dispatchers.IO).launch {
            audits = store.findLastRecognized(size)
            c.countDown()
        }

        c.await()
        return audits
    }

    fun confirmAudit(auditId: String): Boolean {
        var exists = false
        val c = CountDownLatch(1)

        CoroutineScope(Dispatchers.IO).launch {
            exists = store.markActive(auditId)
            c.countDown()
        }

        c.await()
        return exists
    }

    fun excludeAudit(auditId: String): Boolean {
        var exists = false
        val c = CountDownLatch(1)

        CoroutineScope(Dispatchers.IO).launch {
            exists = store.deleteAudit(auditId)
            c.countDown()
        }

        c.await()
        return exists
    }

    /**
     * Deletes in list order and stops at the first deleteAudit that returns false, so the result
     * is true only when every delete returned true. An empty list returns false. For example, with
     * A, B and C where B fails, A is deleted, B is tried, C is never touched, and the result is
     * false.
     */
    fun deleteAudits(audits: java.util.ArrayList<PersonAuditQueue>): Boolean {
        var exists = false
        val c = CountDownLatch(1)

        CoroutineScope(Dispatchers.IO).launch {
            for (audit in audits) {
                exists = store.deleteAudit(audit.id)
                if (!exists) {
                    break
                }
            }

            c.countDown()
        }

        c.await()
        return exists
    }

    companion object {
        private lateinit var instance: AuditManager

        /**
         * Later calls ignore their context and return the first instance, whose Settings stay
         * bound to the first context.
         */
        fun getInstance(context: Context): AuditManager {
            if (!::instance.isInitialized) {
                instance = AuditManager(context)
            }
            return instance
        }
    }
}
