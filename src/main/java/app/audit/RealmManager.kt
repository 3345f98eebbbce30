/*
 * Sets up and maintains the app's Realm database. buildConfig describes the file: schema version 6
 * with a migration, one module, compaction on launch, and reads and writes allowed on the UI
 * thread. init, or the fallback in openRealm(context), registers that description as the default
 * configuration, so one of them has to run before compactRealm can use it. clearAll,
 * isInTransaction and openRealm(context) get their instances from app.persistence.RealmManager and
 * close them once they are done. Errors are printed, sent to ErrorReporter and rethrown, except in
 * compactRealm, which only logs and reports them.
 */
package app.audit

import android.content.Context
import android.util.Log
import analytics.ErrorReporter
import br.com.brarovio.lib.DatabaseMigration
import br.com.brarovio.lib.modules.BrarovioRealmModule
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * The constructor is private, so outside code reaches the shared object through getInstance, while
 * members inside the class still create fresh instances with RealmManager().
 */
class RealmManager private constructor() {

    private val errorReporter = ErrorReporter.getInstance()

    fun init(context: Context) {
        try {
            Realm.init(context)
            // The configuration comes only from the fixed builder settings, so building it on a
            // new instance gives the same result.
            val config = RealmManager().buildConfig()
            Realm.setDefaultConfiguration(config)
        } catch (ex : Exception) {
            ex.printStackTrace()
            errorReporter.report(ex.localizedMessage, ex)
            // The exception is rethrown after reporting, so callers still see that setup failed.
            throw ex
        }
    }

    fun buildConfig():RealmConfiguration {
        try {
            // Realm runs DatabaseMigration when the file on disk has an older schema version than
            // 6, and the two UI-thread flags let main-thread calls read and write without being
            // rejected.
            return RealmConfiguration.Builder()
                .schemaVersion(6L)
                .name("corvex-db.realm")
                .migration(DatabaseMigration())
                .modules(BrarovioRealmModule())
                .compactOnLaunch()
                .allowWritesOnUiThread(true)
                .allowQueriesOnUiThread(true)
                .build()
        } catch (ex : Exception) {
            ex.printStackTrace()
            errorReporter.report(
                ex.localizedMessage,
                ex
            )
            throw ex
        }
    }

    /**
     * The instance is created on the first call, and that same object is returned on every later
     * call.
     */
    companion object InstanceHolder {
        private lateinit var instance: RealmManager
        fun getInstance(): RealmManager {
            if (!::instance.isInitialized) {
                instance = RealmManager()
            }
            return instance
        }
    }

    /**
     * Returns true after everything is deleted and the file is compacted, and false when openRealm
     * gives null.
     */
    fun clearAll(): Boolean {

        try {

            val realmManager =
                app.persistence.RealmManager()
            val realm = realmManager.openRealm()
            if (realm != null) {
                // Every object of every schema type is removed in one transaction, so either all
                // of them go or none do.
                realm.executeTransaction { r ->
                    deleteAllObjects(r)
                }
                // The instance is closed first because Realm compaction does not succeed while the
                // file is open.
                if (!realm.isClosed) {
                    realm.close()
                }
                RealmManager().compactRealm()
                return true
            } else {
                return false
            }

        } catch (ex: Exception) {

            ex.printStackTrace()
            errorReporter.report(
                ex.localizedMessage,
                ex
            )
            throw ex
        }
    }

    private fun deleteAllObjects(realm: Realm) {
        realm.deleteAll()
    }

    /**
     * also reads the flag before close runs, so the value returned reflects the open instance.
     */
    fun isInTransaction(): Boolean {
        try {
            val helper = app.persistence.RealmManager()
            val realm = helper.openRealm()
            return realm.isInTransaction.also { realm.close() }
        } catch (exception: Exception) {
            exception.printStackTrace()
            errorReporter.report(
                exception.localizedMessage,
                exception
            )
            throw exception
        }
    }


    /**
     * Opens and then closes one instance, so a first-use failure triggers the setup in the catch
     * block.
     */
    fun openRealm(context: Context) {

        var realm: Realm? = null
        try {
            val helper = app.persistence.RealmManager()
            realm = helper.openRealm()
        } catch (ex : Exception) {
            // Realm is not usable yet: initialize it with the default configuration
            Realm.init(context)
            val config = buildConfig()
            Realm.setDefaultConfiguration(config)
            realm = Realm.getInstance(config)
        }
        realm?.close()
    }

    /**
     * Failures are reported but not rethrown, so clearAll still returns true when compaction
     * fails.
     */
    fun compactRealm() {
        val realmConfiguration = Realm.getDefaultConfiguration()
        try {
            val realmCompact = Realm.compactRealm(realmConfiguration)
            Log.d("CORVEX-REALM", "RealmCompact = $realmCompact")
        } catch (exception: Exception) {
            Log.d("CORVEX-REALM", exception.toString())
            errorReporter.report(
                exception.localizedMessage,
                exception
            )
        }
    }
}
