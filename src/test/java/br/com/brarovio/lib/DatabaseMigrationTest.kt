package br.com.brarovio.lib

import br.com.brarovio.lib.modules.BrarovioRealmModule
import io.realm.Realm
import io.realm.RealmConfiguration
import model.Person
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** A Realm stored at an older schema version is brought to the current one by DatabaseMigration. */
@RunWith(RobolectricTestRunner::class)
class DatabaseMigrationTest {

    private fun config(version: Long) = RealmConfiguration.Builder().name("migration-test.realm")
        .schemaVersion(version).modules(BrarovioRealmModule()).allowWritesOnUiThread(true)

    @Test
    fun anOlderStoredSchemaVersionRunsTheMigrationAndKeepsTheData() {
        Realm.init(RuntimeEnvironment.getApplication())
        val old = Realm.getInstance(config(2).build())
        old.executeTransaction { it.insertOrUpdate(Person().apply { id = "kept" }) }
        old.close()

        ShadowLog.clear()
        val current = Realm.getInstance(config(6).migration(DatabaseMigration()).build())
        val logs = ShadowLog.getLogsForTag("GRYFOLIB").map { it.msg }
        assertEquals(listOf("migration 6", "migration 2 called"), logs)
        assertEquals("kept", current.where(Person::class.java).findFirst()!!.id)
        current.close()
    }
}
