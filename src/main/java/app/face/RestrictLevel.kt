/*
 * Named precision levels whose thresholds fall from 0.95 to 0.75 as the level gets stricter.
 */
package app.face

import java.util.Locale

enum class RestrictLevel(val threshold: Float) {
    VERY_LOW_RESTRICT(0.95f),
    LOW_RESTRICT(0.9f),
    DEFAULT(0.85f),
    RESTRICT(0.8f),
    VERY_RESTRICT(0.75f);

    companion object {
        fun fromName(value: String): RestrictLevel? {
            // Case-insensitive: "restrict" gives RESTRICT, and an unknown name gives null.
            return values().find { it.name.equals(value.uppercase(Locale.ROOT), ignoreCase = true) }
        }
    }
}
