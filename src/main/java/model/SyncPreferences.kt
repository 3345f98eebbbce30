/*
 * Holds the state of a paged synchronization pass: a last-page flag, the current page and limit,
 * and an initial timestamp. It keeps them in its own private preferences file, apart from
 * Settings. Each setter writes one value through a shared Editor and applies it at once, and the
 * class has no getters.
 */
package model

import android.content.Context
import android.content.SharedPreferences

class SyncPreferences(context: Context) {
    private val prefs: SharedPreferences

    private val editor: SharedPreferences.Editor

    fun setLast(last: Boolean){
        editor.putBoolean(Companion.SYNC_IS_LAST, last)
        editor.apply()
    }

    fun setCurrentPage(value: Int){
        editor.putInt(Companion.SYNC_CURRENT_PAGE, value)
        editor.apply()
    }

    fun setCurrentLimit(value: Int){
        editor.putInt(Companion.SYNC_CURRENT_LIMIT, value)
        editor.apply()
    }

    /**
     * Kept as a Long, so an epoch timestamp is held exactly.
     */
    fun setCurrentInitTimestamp(value: Long){
        editor.putLong(Companion.SYNC_CURRENT_INITIAL_TIMESTAMP, value)
        editor.apply()
    }




    companion object {
        private const val SYNC_PACKAGE_NAME = "br.com.brarovio.lib.sync"

        private const val SYNC_IS_LAST = "br.com.brarovio.lib.sync.IS_LAST"

        private const val SYNC_CURRENT_PAGE = "br.com.brarovio.lib.sync.CURRENT_PAGE"

        private const val SYNC_CURRENT_LIMIT = "br.com.brarovio.lib.sync.CURRENT_LIMIT"

        private const val SYNC_CURRENT_INITIAL_TIMESTAMP = "br.com.brarovio.lib.sync.CURRENT_INIT_TIMESTAMP"
    }

    /**
     * Runs after the property declarations and gives prefs and editor their only assignment before
     * any setter can be called.
     */
    init {
        prefs = context.getSharedPreferences(SYNC_PACKAGE_NAME, Context.MODE_PRIVATE)
        editor = prefs.edit()
    }
}
