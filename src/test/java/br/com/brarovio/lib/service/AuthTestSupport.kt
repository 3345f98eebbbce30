package br.com.brarovio.lib.service

import android.app.Service
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import model.AuthStorage
import model.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.api.BackendApiServer
import java.util.Base64
import java.util.Random

/** The backend stand-in as the tests seed it: one user (company c1) and persons e<n>. */
object Backend {
    private fun b64(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    fun token(usr: String) = b64("""{"alg":"none"}""") + "." + b64("""{"usr":"$usr","company_id":"c1","group_id":"g1"}""") + ".standin"

    val TOKEN = token("ana")

    /** Person e<n> (server id p<n>) with one 512-value embedding drawn from seed n. */
    fun person(n: Int, active: Boolean = true) = JSONObject().put("_id", "p$n").put("external_id", "e$n")
        .put("company_id", "c1").put("is_active", active).put("updated_at", 1_700_000_000L + n)
        .put("embeddings", JSONArray().put(JSONArray(embedding(n).toList())))

    fun embedding(n: Int): DoubleArray = Random(n.toLong()).let { r -> DoubleArray(512) { r.nextDouble() * 2 - 1 } }

    fun start(persons: List<JSONObject>, pageSize: Int = 100, delayMs: Int = 0): BackendApiServer =
        BackendApiServer.start(JSONObject().put("page_size", pageSize).put("response_delay_ms", delayMs)
            .put("users", JSONArray().put(JSONObject().put("token", TOKEN))).put("persons", JSONArray(persons)).toString())

    fun useApp(context: Context, api: BackendApiServer, login: Boolean = true) {
        Settings(context).apiUrl = api.url()
        if (login) AuthStorage(context).setAuthToken(TOKEN)
    }
}

/** Plays the system's part for services the app starts, as the bridge starts them. */
object StartedServices {
    fun call(start: (ResultReceiver) -> Unit): Pair<Int, Bundle> = callAll(listOf(start)).single()

    /** Starts the calls together (so one service instance takes them in turn), then runs until each is answered. */
    fun callAll(starts: List<(ResultReceiver) -> Unit>): List<Pair<Int, Bundle>> {
        val answers = arrayOfNulls<Pair<Int, Bundle>>(starts.size)
        starts.forEachIndexed { i, start ->
            val receiver = ServiceResultReceiver(Handler(Looper.getMainLooper()))
            receiver.setReceiver { code, bundle -> if (answers[i] == null) answers[i] = code to bundle }
            start(receiver)
        }
        runUntil { answers.all { it != null } }
        return answers.map { it!! }
    }

    /** Started services run one instance per class (IntentServices on their own worker thread); the main looper runs. */
    @Suppress("UNCHECKED_CAST")
    fun runUntil(done: () -> Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val running = HashMap<String, ServiceController<Service>>()
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no answer within 30 s" }
            shadowOf(app).nextStartedService?.let { intent ->
                val name = intent.component!!.className
                running.getOrPut(name) {
                    Robolectric.buildService(app.classLoader.loadClass(name) as Class<Service>, intent).create()
                }.withIntent(intent).startCommand(0, running.size)
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
