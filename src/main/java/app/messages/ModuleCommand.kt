package app.messages

/**
 * A command handed to the service's command dispatcher: its type, the manager that sends it and
 * the module it is meant for.
 */
class ModuleCommand {
    var type: Int = 0
    var source: String = ""
    var module: String = ""
}
