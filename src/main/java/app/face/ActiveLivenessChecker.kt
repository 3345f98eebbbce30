package app.face

import android.os.SystemClock
import br.com.brarovio.lib.R
import com.mimetro.face.FaceLandmarkInfo
import kotlin.math.abs

/**
 * Active liveness: the person is asked for a sequence of head moves (and closing the eyes), each to
 * be done within the timeout, followed frame by frame from the detector's pose and eye values.
 * Left and right are the person's own: in a camera frame that is not mirrored, the person's left
 * is the image's right (positive yaw and roll in the face SDK's terms).
 */
class ActiveLivenessChecker {

    enum class LivenessStatus { STARTED, PASSED, FAILED, CONCLUDED }

    enum class Task { LOOK_UP, LOOK_DOWN, LOOK_LEFT, LOOK_RIGHT, TILT_LEFT, TILT_RIGHT, CLOSE_EYES, NEUTRAL }

    private val taskMessages = mapOf(
        Task.LOOK_UP to R.string.active_liveness_look_up,
        Task.LOOK_DOWN to R.string.active_liveness_look_down,
        Task.LOOK_LEFT to R.string.active_liveness_look_left,
        Task.LOOK_RIGHT to R.string.active_liveness_look_right,
        Task.TILT_LEFT to R.string.active_liveness_tilt_left,
        Task.TILT_RIGHT to R.string.active_liveness_tilt_right,
        Task.CLOSE_EYES to R.string.active_liveness_close_eyes,
        Task.NEUTRAL to R.string.active_liveness_neutral
    )

    private val poseDegrees = 12f
    private val straightDegrees = 10f
    private val closedEye = 0.5f

    private var enabled = true
    private var timeoutSeconds = 8.0
    private var tasks: List<Task> = emptyList()
    private var current = 0
    private var taskStartedAt = 0L
    private var failed = false
    private var concluded = false

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isFailed(): Boolean = failed

    fun isConcluded(): Boolean = concluded

    /** Time allowed for each task. */
    fun setTimeoutSeconds(seconds: Double) {
        timeoutSeconds = seconds
    }

    fun getTaskMessages(): Map<Task, Int> = taskMessages

    fun getCurrentTask(): Task = tasks.getOrElse(current) { Task.NEUTRAL }

    /** Every task once, in order (the last one is looking straight at the camera). */
    fun startWithTasks() {
        start(Task.values().toList())
    }

    /** Two different tasks drawn at random, then looking straight at the camera. */
    fun startRandomTasks() {
        start(Task.values().filter { it != Task.NEUTRAL }.shuffled().take(2) + Task.NEUTRAL)
    }

    private fun start(sequence: List<Task>) {
        tasks = sequence
        current = 0
        failed = false
        concluded = false
        taskStartedAt = SystemClock.elapsedRealtime()
    }

    /**
     * Checks the current task on one frame. STARTED: still under way; PASSED: done, the next task is
     * now current; CONCLUDED: the last one is done; FAILED: the time ran out. The second value is
     * the time left for the current task, in seconds.
     */
    fun evaluate(landmarks: FaceLandmarkInfo): Pair<LivenessStatus, Double> {
        if (tasks.isEmpty()) startRandomTasks()
        if (concluded) {
            return Pair(if (failed) LivenessStatus.FAILED else LivenessStatus.CONCLUDED, 0.0)
        }
        val now = SystemClock.elapsedRealtime()
        if (isDone(getCurrentTask(), landmarks)) {
            current++
            if (current >= tasks.size) {
                concluded = true
                return Pair(LivenessStatus.CONCLUDED, 0.0)
            }
            taskStartedAt = now
            return Pair(LivenessStatus.PASSED, timeoutSeconds)
        }
        val elapsed = (now - taskStartedAt) / 1000.0
        if (elapsed > timeoutSeconds) {
            failed = true
            concluded = true
            return Pair(LivenessStatus.FAILED, 0.0)
        }
        return Pair(LivenessStatus.STARTED, timeoutSeconds - elapsed)
    }

    /** Facing the camera with the head level and the eyes open. */
    fun isFaceStraight(landmarks: FaceLandmarkInfo): Boolean {
        return abs(landmarks.pitch) < straightDegrees && abs(landmarks.yaw) < straightDegrees &&
            abs(landmarks.roll) < straightDegrees &&
            landmarks.leftEyeClose < closedEye && landmarks.rightEyeClose < closedEye
    }

    private fun isDone(task: Task, landmarks: FaceLandmarkInfo): Boolean {
        return when (task) {
            Task.LOOK_UP -> landmarks.pitch < -poseDegrees
            Task.LOOK_DOWN -> landmarks.pitch > poseDegrees
            Task.LOOK_LEFT -> landmarks.yaw > poseDegrees
            Task.LOOK_RIGHT -> landmarks.yaw < -poseDegrees
            Task.TILT_LEFT -> landmarks.roll > poseDegrees
            Task.TILT_RIGHT -> landmarks.roll < -poseDegrees
            Task.CLOSE_EYES -> landmarks.leftEyeClose > closedEye && landmarks.rightEyeClose > closedEye
            Task.NEUTRAL -> isFaceStraight(landmarks)
        }
    }
}
