/*
 * Sends errors and recognition events to the platform log under one tag. A single instance is
 * created lazily on the first getInstance call and shared after that.
 */
package analytics

import android.content.Context
import android.util.Log

/**
 * The library's one error reporter and analytics logger. It reports through the platform log.
 */
class ErrorReporter private constructor() : AnalyticsLogger {

    fun init(context: Context) {
        Log.d(TAG, "initialized for ${context.packageName}")
    }

    fun report(message: String?, throwable: Throwable?) {
        // Falls back to the throwable's text and then to a fixed word, so a call with both values
        // null still logs a line.
        Log.e(TAG, message ?: throwable?.toString() ?: "error", throwable)
    }

    override fun logRecognized(params: HashMap<String, String>) {
        Log.i(TAG, "event <brarovio_recognized> $params")
    }

    override fun logNotRecognized(params: HashMap<String, String>) {
        Log.i(TAG, "event <brarovio_not_recognized> $params")
    }

    companion object {
        private const val TAG = "GRYFOLYTICS"

        /**
         * Kotlin's lazy is synchronized by default, so threads that ask for the instance at the
         * same time share one object.
         */
        private val shared: ErrorReporter by lazy { ErrorReporter() }

        @JvmStatic
        fun getInstance(): ErrorReporter = shared
    }
}
