/*
 * Checks that audits created through AuditManager are stored only when they carry images. It also
 * checks that they are loaded in order of their person's lastRecognized and that they start active
 * when confirmation is off. Each test begins from an emptied Realm database.
 */
package app.audit

import model.Person
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Audits through the facade the program calls (AuditManager) on the Realm stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuditManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var audits: AuditManager

    @Before
    fun setUp() {
        RealmManager.getInstance().init(context)
        // clearAll must report success; otherwise audits left by an earlier test would throw off
        // count().
        assertTrue(RealmManager.getInstance().clearAll())
        audits = AuditManager.getInstance(context)
    }

    private fun person(externalId: String, lastRecognized: Long) = Person().also {
        it.externalId = externalId
        it.lastRecognized = lastRecognized
    }

    @Test
    fun auditsWithImagesAreStoredAndLoadedOldestFirst() {
        val newer = audits.createAudit(person("b", 200L), "back", "0", arrayListOf("img1", "img2"), null, 0.2)
        val older = audits.createAudit(person("a", 100L), "front", "0", arrayListOf("img3"), true, 0.4)
        // With an empty image list nothing is stored and the answer is an empty id, so count()
        // stays at 2.
        assertEquals("", audits.createAudit(person("c", 300L), "front", "0", arrayListOf(), false, 0.1))
        assertEquals(2, audits.count())

        // The audit for lastRecognized 100 must come first even though it was created second.
        assertEquals(listOf(older, newer), audits.loadAudits(10).map { it.id })
        // The argument caps how many audits are returned.
        assertEquals(1, audits.loadAudits(1).size)
    }

    @Test
    fun auditsStartActiveWhenNoConfirmationIsNeeded() {
        // The setting is changed before the audit is created, so the new audit is stored with
        // confirmation off and its e() must be true.
        audits.settings.isAuditsNeedConfirmation = false
        audits.createAudit(person("a", 1L), "front", "0", arrayListOf("img"), false, 0.5)
        assertTrue(audits.loadAudits(1).single().e())
    }
}
