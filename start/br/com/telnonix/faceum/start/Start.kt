package br.com.telnonix.faceum.start

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import br.com.telnonix.faceum.MainActivity
import br.com.telnonix.faceum.MainApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: boots the app (MainApplication, from the manifest) under Robolectric, launches
 * MainActivity and plays the JS side from a JSON file of calls, printing every promise result and
 * every event that reaches JS. Usage: see README.
 */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: Start <calls.json>" }
    System.setProperty("start.calls", File(args[0]).absolutePath)
    val result = JUnitCore().run(AppSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppSession {
    @Test
    fun run() = Player(File(System.getProperty("start.calls"))).play()
}

/** Plays the calls of one JSON file against the running app, as the JS side and the system would. */
class Player(private val file: File) {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val host = app.reactNativeHost
    private val services = HashMap<String, ServiceController<*>>()

    fun play() {
        ReactContext.setJSCallHandler { module, method, args -> println("  event  $module.$method ${args.joinToString()}") }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        println("started ${app.javaClass.simpleName}; modules: ${host.nativeModules.keys}")
        val calls = JSONArray(file.readText())
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            when {
                call.has("module") -> callModule(call)
                call.has("broadcast") -> {
                    println("> broadcast ${call.getString("broadcast")}")
                    app.sendBroadcast(Intent(call.getString("broadcast")))
                    settle { false }
                }
                else -> println("? unknown call $call")
            }
        }
    }

    private fun callModule(call: JSONObject) {
        val module = host.nativeModules[call.getString("module")] ?: return println("? no module ${call.getString("module")}")
        val name = call.getString("method")
        val method = module.javaClass.methods.firstOrNull { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: return println("? no method ${module.name}.$name")
        val args = call.optJSONArray("args") ?: JSONArray()
        println("> ${module.name}.$name($args)")
        val promise = PrintingPromise()
        val values = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Promise::class.java -> promise
                ReadableArray::class.java -> JavaOnlyArray.of(*jsonValues(args.getJSONArray(i)))
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> args.getInt(i)
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> args.getDouble(i)
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> args.getBoolean(i)
                else -> if (args.isNull(i)) null else args.get(i).toString()
            }
        }
        try {
            method.invoke(module, *values.toTypedArray())
        } catch (e: java.lang.reflect.InvocationTargetException) {
            println("  threw  ${e.targetException}")
        }
        val expectsAnswer = Promise::class.java in method.parameterTypes
        settle { !expectsAnswer || promise.settled }
        if (expectsAnswer && !promise.settled) println("  (no answer yet)")
    }

    private fun jsonValues(array: JSONArray): Array<Any?> = Array(array.length()) { array.get(it) }

    /**
     * Lets the app run until [done] or until it is quiet for a while: runs the main looper and
     * plays the system's part for the services the app starts and stops.
     */
    private fun settle(done: () -> Boolean) {
        val shadowApp = shadowOf(app)
        var quiet = 0
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline && quiet < 10) {
            shadowOf(Looper.getMainLooper()).idle()
            var busy = false
            while (true) {
                val intent = shadowApp.nextStartedService ?: break
                busy = true
                println("  system starts ${intent.component!!.shortClassName}")
                val controller = services.getOrPut(intent.component!!.className) {
                    Robolectric.buildService(Class.forName(intent.component!!.className) as Class<android.app.Service>, intent).create()
                }
                controller.withIntent(intent).startCommand(0, services.size)
            }
            while (true) {
                val intent = shadowApp.nextStoppedService ?: break
                busy = true
                println("  system stops ${intent.component?.shortClassName}")
                services.remove(intent.component?.className ?: continue)?.destroy()
            }
            if (done()) return
            quiet = if (busy) 0 else quiet + 1
            Thread.sleep(50)
        }
    }

    private class PrintingPromise : Promise {
        @Volatile var settled = false

        private fun answer(text: String) {
            if (!settled) println("  $text")
            settled = true
        }

        override fun resolve(value: Any?) = answer("resolve $value")
        override fun reject(code: String?, message: String?) = answer("reject  $code $message")
        override fun reject(code: String?, throwable: Throwable?) = answer("reject  $code $throwable")
        override fun reject(throwable: Throwable?) = answer("reject  $throwable")
    }
}
