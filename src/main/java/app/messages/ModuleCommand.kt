package app.messages

import xml.ParsedMessage

/**
 * A command handed to the service's command dispatcher: its type, the manager that sends it
 * ([source]) and the module it is meant for, which the dispatcher routes by.
 */
class ModuleCommand : ParsedMessage() {
    var type: Int = 0

    var module: String
        get() = destination
        set(value) {
            destination = value
        }
}
