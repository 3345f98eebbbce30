/*
 * Declares the two recognition events; each is reported with a map of string parameters.
 */
package analytics

/**
 * Recognition analytics events.
 */
interface AnalyticsLogger {
    fun logRecognized(params: HashMap<String, String>)

    fun logNotRecognized(params: HashMap<String, String>)
}
