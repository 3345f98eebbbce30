package br.com.telnonix.faceum.start

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import br.com.brarovio.lib.FaceCaptureFragment
import br.com.brarovio.lib.service.DownloadStatusService
import br.com.brarovio.lib.service.RegisterService
import br.com.telnonix.faceum.MainActivity
import br.com.telnonix.faceum.MainApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app as its host runs it, under Robolectric: MainActivity launched, the JS side played by
 * this class (module calls, view commands, events), and the system's part played for the services
 * and activities the app starts, stops and binds. Used by the start and by the bridge's tests.
 */
class Host {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val reactHost = app.reactNativeHost
    /** Every event that reached JS, as "Module.method arg, arg". */
    val events = CopyOnWriteArrayList<String>()
    var log: (String) -> Unit = {}
    private val pending = CopyOnWriteArrayList<Pair<String, Answer>>()
    private val services = HashMap<String, ServiceController<*>>()
    private val lastStart = HashMap<String, Int>()
    private var startId = 0
    private val views = HashMap<Int, View>()
    private val main: ActivityController<MainActivity>
    private var top: Pair<ActivityController<out Activity>, Intent>? = null

    init {
        // the system creates the app's content providers as it starts: androidx.startup's
        // initializes WorkManager
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // frames come as the clock goes on, as on a display (not all at once when the looper idles)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ReactContext.setJSCallHandler { module, method, args ->
            val event = "$module.$method ${args.joinToString()}"
            events += event
            log("  event  $event")
        }
        // bound services: the system creates them and hands their binder to the connection
        for (type in listOf(RegisterService::class.java, DownloadStatusService::class.java)) {
            val intent = Intent(app, type)
            val service = Robolectric.buildService(type, intent).create()
            services[type.name] = service
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), service.get().onBind(intent))
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle { false }
    }

    /** What a promise answered: "resolve VALUE" or "reject CODE MESSAGE". */
    class Answer : Promise {
        @Volatile var text: String? = null
        /** Whether the method takes a promise, so that JS awaits an answer. */
        var awaited = false
        private fun answer(value: String) { if (text == null) text = value }
        override fun resolve(value: Any?) = answer("resolve $value")
        override fun reject(code: String?, message: String?) = answer("reject $code $message")
        override fun reject(code: String?, throwable: Throwable?) = answer("reject $code $throwable")
        override fun reject(throwable: Throwable?) = answer("reject $throwable")
    }

    /** Calls a module method as JS does (the promise is added where it takes one) and runs until it answers. */
    fun call(module: String, method: String, vararg args: Any?): Answer {
        val target = reactHost.nativeModules.getValue(module)
        val m = target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        val answer = Answer()
        pending += "$module.$method" to answer
        var i = 0
        val values = m.parameterTypes.map { if (it == Promise::class.java) answer else args[i++] }
        try {
            m.invoke(target, *values.toTypedArray())
        } catch (e: InvocationTargetException) {
            answer.text = "threw ${e.targetException}"
        }
        // a call that opened a screen waits for the user
        answer.awaited = Promise::class.java in m.parameterTypes
        if (answer.awaited) settle(untilQuiet = false) { answer.text != null || top != null } else settle { false }
        return answer
    }

    /** Sends a view-manager command as JS does: the command's number in string form, the view tag as args[0]. */
    @Suppress("UNCHECKED_CAST")
    fun command(manager: String, tag: Int, command: String) {
        val viewManager = reactHost.viewManagers.getValue(manager) as ViewManager<View, *>
        val view = views.getOrPut(tag) {
            viewManager.createView(tag, ThemedReactContext(reactHost.reactApplicationContext, main.get())).also {
                main.get().addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        try {
            viewManager.receiveCommand(view, viewManager.commandsMap!!.getValue(command).toString(), JavaOnlyArray.of(tag.toDouble()))
        } catch (e: RuntimeException) {
            log("  threw  $e")
        }
        settle { false }
    }

    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        settle { false }
    }

    /** The user leaves the activity the app opened, with Back. */
    fun back() {
        top?.first?.get()?.onBackPressed()
        settle { top == null }
    }

    /** The user takes a picture on the capture screen the app opened. */
    fun takePicture() {
        (top?.first?.get() as FaceCaptureFragment.CaptureListener).onSuccess(picture())
        settle { top == null }
    }

    /** A picture as the camera saves it: a JPEG of a drawn face (skin, two eyes, a mouth, some grain). */
    fun picture(): File {
        val random = java.util.Random(7)
        fun inside(x: Int, y: Int, cx: Int, cy: Int, rx: Int, ry: Int) =
            (x - cx).toLong() * (x - cx) * ry * ry + (y - cy).toLong() * (y - cy) * rx * rx <= rx.toLong() * rx * ry * ry
        val pixels = IntArray(480 * 640) { i ->
            val x = i % 480
            val y = i / 480
            val grain = random.nextInt(24)
            when {
                inside(x, y, 190, 290, 22, 12) || inside(x, y, 290, 290, 22, 12) -> Color.rgb(30 + grain, 20 + grain, 20 + grain)
                inside(x, y, 240, 420, 45, 14) -> Color.rgb(150 + grain, 50, 50)
                inside(x, y, 240, 320, 120, 160) -> Color.rgb(210 + grain, 160 + grain, 120 + grain)
                else -> Color.rgb(60 + grain, 70 + grain, 80 + grain)
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, 480, 640, Bitmap.Config.ARGB_8888)
        val file = File(app.cacheDir, "picture-${System.nanoTime()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * The system runs the work the app scheduled under [uniqueName] now, as when it falls due (the
     * same worker and input, as one-time work), and the app runs until it has finished.
     */
    fun runWork(uniqueName: String): WorkInfo.State? {
        val workManager = WorkManagerImpl.getInstance(app)
        val scheduled = workManager.getWorkInfosForUniqueWork(uniqueName).get().firstOrNull() ?: return null
        val spec = workManager.workTaskExecutor.serialTaskExecutor.let { executor ->
            java.util.concurrent.CompletableFuture.supplyAsync({ workManager.workDatabase.workSpecDao().getWorkSpec(scheduled.id.toString())!! }, executor).get()
        }
        @Suppress("UNCHECKED_CAST")
        val request = OneTimeWorkRequest.Builder(Class.forName(spec.workerClassName) as Class<ListenableWorker>).setInputData(spec.input).build()
        workManager.enqueue(request)
        settle(timeoutMs = 120_000, untilQuiet = false) { workManager.getWorkInfoById(request.id).get()?.state?.isFinished == true }
        return workManager.getWorkInfoById(request.id).get()?.state
    }

    /**
     * Runs the app until [done] (or, [untilQuiet], until it has been quiet for a while): the main
     * looper, and the system's part for the services and activities the app starts and stops.
     */
    fun settle(timeoutMs: Long = 30_000, untilQuiet: Boolean = true, done: () -> Boolean) {
        val shadowApp = shadowOf(app)
        var quiet = 0
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline && (!untilQuiet || quiet < 10)) {
            // the main looper's clock goes on with real time (the camera view re-lays itself out on
            // every frame, so the looper is never idle for good)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            var busy = false
            // a service that stopped itself after its last start (an IntentService once its work is done) is destroyed
            for ((name, service) in services.entries.toList()) {
                val shadow = shadowOf(service.get() as Service)
                if (shadow.isStoppedBySelf && shadow.stopSelfId == lastStart[name]) services.remove(name)!!.destroy()
            }
            while (true) {
                val intent = shadowApp.nextStartedService ?: break
                busy = true
                val name = intent.component!!.className
                log("  system starts ${intent.component!!.shortClassName}")
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                lastStart[name] = ++startId
                service.withIntent(intent).startCommand(0, startId)
            }
            while (true) {
                val intent = shadowApp.nextStoppedService ?: break
                busy = true
                log("  system stops ${intent.component?.shortClassName}")
                services.remove(intent.component?.className ?: continue)?.destroy()
            }
            busy = activities() || busy
            for (p in pending.filter { it.second.text != null }) {
                log("  ${p.first} → ${p.second.text}")
                pending.remove(p)
            }
            if (done()) return
            quiet = if (busy) 0 else quiet + 1
            Thread.sleep(50)
        }
    }

    /** Opens the activity the app started for a result, and hands its result back once it finishes. */
    private fun activities(): Boolean {
        val opened = top
        if (opened == null) {
            val started = shadowOf(main.get()).nextStartedActivityForResult ?: return false
            log("  system opens ${started.intent.component!!.shortClassName}")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(started.intent.component!!.className) as Class<Activity>
            top = Robolectric.buildActivity(type, started.intent).setup() to started.intent
            return true
        }
        val activity = opened.first.get()
        if (!activity.isFinishing) return false
        val shadow = shadowOf(activity)
        log("  system closes ${activity.javaClass.simpleName} (result ${shadow.resultCode})")
        top = null
        opened.first.pause().stop().destroy()
        shadowOf(main.get()).receiveResult(opened.second, shadow.resultCode, shadow.resultIntent)
        return true
    }
}
