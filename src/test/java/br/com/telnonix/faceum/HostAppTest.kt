/*
 * Calls the host app's React Native modules straight from MainApplication's native module map,
 * with no JavaScript running. Module methods are invoked by reflection with a RecordingPromise.
 * Events meant for JavaScript go to the handler set through ReactContext.setJSCallHandler, which
 * tearDown clears. Each test sets system state through Robolectric shadows, such as app ops, cell
 * info, broadcasts and started or stopped services. It then checks what the module resolves or
 * emits, and for ClockListener what lands in its shared preferences.
 */
package br.com.telnonix.faceum

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import br.com.telnonix.faceum.clockListener.ClockListenerModule
import br.com.telnonix.faceum.clockListener.ClockListenerService
import br.com.telnonix.faceum.utils.Constants
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

/** The host app's jobs: start (S1), checkLocation (S2), getSignalStrength (S3), ClockListener (S4). */
@RunWith(RobolectricTestRunner::class)
class HostAppTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * The map is keyed by module name, in the order the modules were added.
     */
    private val modules get() = app.reactNativeHost.nativeModules

    /** Records what a module method answers. */
    class RecordingPromise : Promise {
        var value: Any? = null
        var code: String? = null
        /**
         * Only the first resolve is kept, and none is kept after a reject, so a later answer
         * cannot replace the first.
         */
        override fun resolve(value: Any?) { if (this.value == null && code == null) this.value = value }
        override fun reject(code: String?, message: String?) { this.code = code }
        override fun reject(code: String?, throwable: Throwable?) { this.code = code }
        /**
         * A reject with only a throwable records that throwable's text in place of a code.
         */
        override fun reject(throwable: Throwable?) { this.code = throwable.toString() }
    }

    private fun call(module: String, method: String): RecordingPromise {
        val promise = RecordingPromise()
        // Finds the public method that takes a single Promise; getValue throws if the module name
        // is not in the map.
        modules.getValue(module).javaClass.getMethod(method, Promise::class.java).invoke(modules[module], promise)
        return promise
    }

    @After
    fun tearDown() = ReactContext.setJSCallHandler(null)

    @Test
    fun appStartsWithEveryPackageModule() {
        // The list is compared as is, so the order of the modules is checked as well.
        assertEquals(listOf("Brarovio", "MockLocationDetector", "SignalStrenghtProvider", "ClockListener"), modules.keys.toList())
    }

    @Test
    fun checkLocationResolvesWhetherMockLocationIsAllowed() {
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), BuildConfig.APPLICATION_ID, AppOpsManager.MODE_ALLOWED)
        // Allowed for this app's uid and package, the call resolves true; set to ignored, it
        // resolves false.
        assertEquals(true, call("MockLocationDetector", "checkLocation").value)
        ops.setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), BuildConfig.APPLICATION_ID, AppOpsManager.MODE_IGNORED)
        assertEquals(false, call("MockLocationDetector", "checkLocation").value)
    }

    @Test
    fun signalStrengthIsTheFirstRegisteredCellsDbm() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // With no cell info registered, the answer is 0.
        assertEquals(0, call("SignalStrenghtProvider", "getSignalStrength").value)
        val lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build()).build()
        telephony.setAllCellInfo(listOf(lte))
        // A registered LTE cell with RSRP -97 resolves to -97.
        assertEquals(-97, call("SignalStrenghtProvider", "getSignalStrength").value)
    }

    @Test
    fun clockListenerRunsItsServiceAndReportsClockChangesAndBoot() {
        val events = mutableListOf<String>()
        // Records each JavaScript call as the method name followed by its first argument.
        ReactContext.setJSCallHandler { _, method, args -> events += "$method ${args.first()}" }
        val clock = modules.getValue("ClockListener") as ClockListenerModule

        clock.startService()
        assertEquals(ClockListenerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Robolectric.buildService(ClockListenerService::class.java).create() // as the system creates it
        // getStatus resolves true once the service has been created.
        assertEquals(true, call("ClockListener", "getStatus").value)
        val boot = (call("ClockListener", "getBootTime").value as String).toLong()
        // The boot time is a millisecond string, compared with now minus elapsedRealtime to within
        // one second.
        assertTrue(Math.abs(boot - (System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime())) < 1000)

        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        // One time-change broadcast gives exactly one TimeChanged event.
        assertEquals(listOf("emit TimeChanged"), events)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences(Constants.TIME_CHANGE_PREF, Context.MODE_PRIVATE)
        // The boot broadcast stores "1" under the first-login-after-boot key and starts the
        // service again.
        assertEquals("1", prefs.getString(Constants.FIRST_LOGIN_AFTER_BOOT_KEY, null))
        assertEquals(ClockListenerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        clock.stopService()
        // stopService sends a stop for the same service class, after which getStatus resolves
        // false.
        assertEquals(ClockListenerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(false, call("ClockListener", "getStatus").value)
    }

    @Test
    fun clockListenerServiceStartedBeforeAnyModuleRecordsClockChanges() {
        // as after a boot, before React has constructed the module
        ClockListenerModule::class.java.getDeclaredField("reactContext").apply { isAccessible = true }.set(null, null)
        // The service is created with no module context, so clock changes can only be recorded in
        // preferences.
        val service = Robolectric.buildService(ClockListenerService::class.java).create()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences(Constants.TIME_CHANGE_PREF, Context.MODE_PRIVATE)
        // One broadcast leaves one entry in the stored change history.
        assertEquals(1, JSONArray(prefs.getString(Constants.CHANGE_HISTORY_JSON_ARRAY_KEY, "[]")).length())
        service.destroy()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        // After destroy, a second broadcast adds no entry, so the receiver did not outlive the
        // service.
        assertEquals(1, JSONArray(prefs.getString(Constants.CHANGE_HISTORY_JSON_ARRAY_KEY, "[]")).length())
    }
}
