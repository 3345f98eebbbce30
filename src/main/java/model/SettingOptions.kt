/*
 * Describes one setting by name and numeric type, with an optional numeric range or enum choices,
 * and a mutable current value.
 */
package model

data class SettingOptions(
    val name: String,
    val type: Int,
    val isRequired: Boolean,
    val rangeStart: Number? = null,
    val rangeEnd: Number? = null,
    val enumItems: ArrayList<Any>? = null,
    var value: Any? = null
)
