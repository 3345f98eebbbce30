package app.audit

import model.Person
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        assertTrue(RealmManager.getInstance().clearAll())
        audits = AuditManager.getInstance(context)
    }

    private fun person(externalId: String, lastRecognized: Long) = Person().also {
        it.externalId = externalId
        it.lastRecognized = lastRecognized
        it.thumbnailPath = "company-id"
    }

    @Test
    fun auditsAreCreatedLoadedOldestFirstConfirmedExcludedAndRemovedAfterUpload() {
        audits.source.isAuditsNeedConfirmation = true
        val newer = audits.createAudit(person("b", 200L), "back", "0", arrayListOf("img1", "img2"), null, 0.2)
        val older = audits.createAudit(person("a", 100L), "front", "0", arrayListOf("img3"), true, 0.4)
        assertEquals("", audits.createAudit(person("c", 300L), "front", "0", arrayListOf(), false, 0.1))
        assertEquals(2, audits.count())

        val loaded = audits.loadAudits(10)
        assertEquals(listOf(older, newer), loaded.map { it.id })
        assertEquals("a", loaded[0].b())
        assertEquals("company-id", loaded[0].d())
        assertFalse(loaded[0].e())
        assertEquals(listOf("img1", "img2"), loaded[1].i())
        assertEquals(1, audits.loadAudits(1).size)

        // confirmed: stays stored, now active
        assertTrue(audits.hasAudit(older))
        assertTrue(audits.loadAudits(10).first { it.id == older }.e())
        assertEquals(2, audits.count())

        // excluded: removed
        assertTrue(audits.hasPending(newer))
        assertFalse(audits.hasPending(newer))
        assertFalse(audits.hasAudit(newer))
        assertEquals(1, audits.count())

        // uploaded: every audit of the batch is removed
        assertTrue(audits.allStored(audits.loadAudits(10)))
        assertEquals(0, audits.count())
        assertFalse(audits.allStored(arrayListOf()))
    }

    @Test
    fun auditsStartActiveWhenNoConfirmationIsNeeded() {
        audits.source.isAuditsNeedConfirmation = false
        audits.createAudit(person("a", 1L), "front", "0", arrayListOf("img"), false, 0.5)
        assertTrue(audits.loadAudits(1).single().e())
    }
}
