/*
 * Times work in milliseconds from SystemClock.elapsedRealtime. start resets the laps and the
 * clock, and addLap records the time since the previous lap or start. stop stores the total, and
 * toString prints each lap and then that total.
 */
package app.util

import android.os.SystemClock

class StopWatch {

    private var startTime: Long = 0
    private var totalTime: Long = 0
    private var running = false
    private var laps = ArrayList<Pair<String, Long>>()
    private var lapStart: Long = 0

    fun stop(): Long {
        // stop does not check running, so calling it twice measures again from the same startTime.
        val timeMillis = SystemClock.elapsedRealtime() - startTime
        totalTime = timeMillis
        running = false
        return timeMillis
    }

    fun start() {
        // A second start while running is ignored, so laps and startTime keep their first values.
        if (!running) {
            laps = ArrayList()
            startTime = SystemClock.elapsedRealtime()
            lapStart = startTime
            running = true
        }
    }

    override fun toString(): String {
        val resultBuffer = StringBuilder("\n          TIMERS       \n========================\n")
        for (lap in laps) {
            resultBuffer.append(lap.first + " ---> " + lap.second + "\n")
        }

        resultBuffer.append("Total time ---> $totalTime\n")
        resultBuffer.append("=======================\n")

        return resultBuffer.toString()
    }

    fun addLap(label: String) {
        val timeMillis = SystemClock.elapsedRealtime()
        val lapTime = timeMillis - lapStart
        lapStart = timeMillis
        val pair = Pair<String, Long>(label, lapTime)
        laps.add(pair)
    }

}
