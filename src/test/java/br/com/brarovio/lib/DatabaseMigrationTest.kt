package br.com.brarovio.lib

import app.audit.RealmManager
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

/** The app's store, left at an older schema version, is brought to the current one by DatabaseMigration as the app opens it. */
@RunWith(RobolectricTestRunner::class)
class DatabaseMigrationTest {

    @Test
    fun anOlderStoredSchemaVersionRunsTheMigrationAndKeepsTheData() {
        val context = RuntimeEnvironment.getApplication()
        // a new process on a device an older version of the app used: the Realm stand-in keeps its stores for the process
        (Class.forName("io.realm.RealmStore").getDeclaredField("STORES").apply { isAccessible = true }.get(null) as MutableMap<*, *>).remove("corvex-db.realm")
        Realm.init(context)
        val old = Realm.getInstance(RealmConfiguration.Builder().name("corvex-db.realm").schemaVersion(2)
            .modules(BrarovioRealmModule()).allowWritesOnUiThread(true).build())
        old.executeTransaction { it.insertOrUpdate(Person().apply { id = "kept" }) }
        old.close()

        ShadowLog.clear()
        RealmManager.getInstance().init(context)
        RealmManager.getInstance().openRealm(context)
        assertEquals(listOf("migration 6", "migration 2 called"), ShadowLog.getLogsForTag("GRYFOLIB").map { it.msg })
        assertEquals("kept", app.persistence.PersonRepository().findAll().single().id)
    }
}
