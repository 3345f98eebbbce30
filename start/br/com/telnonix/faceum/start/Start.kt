package br.com.telnonix.faceum.start

import android.security.keystore2.InMemoryAndroidKeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.api.BackendApiServer
import standin.sqs.SqsQueueServer
import java.io.File
import java.util.Base64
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    @Test
    fun run() = Player(File(System.getProperty("start.calls"))).play()
}

/**
 * Plays one JSON file: `{"api_seed": FILE, "user": {usr, company_id}, "calls": [...]}` (the first
 * two optional). With an API seed, the backend API and SQS stand-ins run on loopback; the user gets
 * a token whose group_id is the SQS stand-in's queue, and `${api}`, `${sqs}` and `${token}` in the
 * calls stand for their addresses and that token; `${picture}` is a camera picture (JPEG, Base64).
 */
class Player(private val file: File) {

    fun play() {
        InMemoryAndroidKeyStore.install()
        val script = file.readText().trim().let { if (it.startsWith("[")) JSONObject().put("calls", JSONArray(it)) else JSONObject(it) }
        val vars = HashMap<String, String>()
        var api: BackendApiServer? = null
        val sqs = SqsQueueServer().start()
        if (script.has("api_seed")) {
            val seed = JSONObject(File(file.parentFile, script.getString("api_seed")).readText())
            val queue = sqs.queueUrl("registers")
            val user = script.optJSONObject("user") ?: JSONObject().put("usr", "operador")
            val token = jwt(user.put("group_id", queue))
            seed.getJSONArray("users").put(JSONObject().put("token", token))
            api = BackendApiServer.start(seed.toString())
            vars += mapOf("api" to api.url(), "sqs" to queue, "token" to token)
            println("backend API stand-in at ${api.url()}, SQS stand-in queue at $queue")
        }
        try {
            val host = Host()
            host.log = ::println
            vars["picture"] = Base64.getEncoder().encodeToString(host.picture().readBytes())
            println("started ${host.app.javaClass.simpleName}; modules: ${host.reactHost.nativeModules.keys}; views: ${host.reactHost.viewManagers.keys}")
            val calls = script.getJSONArray("calls")
            for (i in 0 until calls.length()) {
                val call = JSONObject(vars.entries.fold(calls.getJSONObject(i).toString()) { s, v -> s.replace("\${${v.key}}", v.value) })
                when {
                    call.has("module") -> {
                        val args = call.optJSONArray("args") ?: JSONArray()
                        println("> ${call.getString("module")}.${call.getString("method")}($args)")
                        val answer = host.call(call.getString("module"), call.getString("method"), *Array(args.length()) { arg(args.get(it)) })
                        if (answer.awaited && answer.text == null) println("  (no answer yet)")
                    }
                    call.has("view") -> {
                        println("> ${call.getString("view")}#${call.getInt("tag")} ${call.getString("command")}")
                        host.command(call.getString("view"), call.getInt("tag"), call.getString("command"))
                    }
                    call.has("broadcast") -> {
                        println("> broadcast ${call.getString("broadcast")}")
                        host.broadcast(call.getString("broadcast"))
                    }
                    call.has("work") -> {
                        println("> the system runs the due work ${call.getString("work")}")
                        println("  work ${call.getString("work")}: ${host.runWork(call.getString("work")) ?: "not scheduled"}")
                    }
                    call.optString("user") == "back" -> { println("> user presses Back"); host.back() }
                    call.optString("user") == "picture" -> { println("> user takes a picture"); host.takePicture() }
                    call.has("wait") -> {
                        println("> wait ${call.getLong("wait")} ms")
                        val end = System.currentTimeMillis() + call.getLong("wait")
                        while (System.currentTimeMillis() < end) host.settle(end - System.currentTimeMillis()) { false }
                    }
                    else -> println("? unknown call $call")
                }
            }
        } finally {
            api?.stop()
            sqs.stop()
        }
    }

    /** A JSON argument as JS hands it to a module: arrays as ReadableArray, the rest as they are. */
    private fun arg(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONArray -> com.facebook.react.bridge.JavaOnlyArray.of(*Array(value.length()) { value.get(it) })
        is Number -> if (value.toDouble() == value.toInt().toDouble()) value.toInt() else value.toDouble()
        else -> value
    }

    private fun jwt(payload: JSONObject): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return b64.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + b64.encodeToString(payload.toString().toByteArray()) + ".start"
    }
}
