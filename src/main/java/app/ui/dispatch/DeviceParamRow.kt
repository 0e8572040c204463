package app.ui.dispatch

/**
 * One parameter of a device as a list row shows it: its kind, its value and its unit.
 */
class DeviceParamRow(val kind: String, val value: String, val unit: String) {

    override fun toString(): String = String.format("%s: %s %s", kind, value, unit)
}
