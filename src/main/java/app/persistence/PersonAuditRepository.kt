package app.persistence

import io.realm.RealmObject
import io.realm.RealmQuery
import model.PersonAuditQueue as PersonAudit

class PersonAuditRepository {

    private val helper = RealmManager()

    fun insertAudit(personAudit: PersonAudit): PersonAudit {
        return helper.save(personAudit) as PersonAudit
    }

    fun deleteAudit(id: String?): Boolean {
        return removeAuditById(id) != null
    }

    /**
     * Deletes the matches and returns the first, or null when there is none: deleteAudit removes
     * the audit, and markActive saves it again. A null id goes into the query unchanged.
     */
    private fun removeAuditById(id: String?): PersonAudit? {
        val query = helper.openRealm().where(PersonAudit::class.java).equalTo("id", id)
        val copies = helper.deleteAllCopies(query as RealmQuery<RealmObject>)
        return copies.firstOrNull() as PersonAudit?
    }

    fun countAudits(): Int {
        return helper.count(PersonAudit::class.java as Class<RealmObject>)
    }

    /**
     * limit is passed to queryTopSorted along with the lastRecognized field.
     */
    fun findLastRecognized(limit: Int): ArrayList<PersonAudit> {
        return helper.queryTopSorted(PersonAudit::class.java as Class<RealmObject>, "lastRecognized", limit) as ArrayList<PersonAudit>
    }

    /**
     * A found audit gets active set to true and is saved. Returns false when no audit has this id.
     */
    fun markActive(id: String?): Boolean {
        val audit = removeAuditById(id)
        if (audit != null) {
            audit.setActive(true)
            helper.save(audit)
            return true
        }
        return false
    }
}
