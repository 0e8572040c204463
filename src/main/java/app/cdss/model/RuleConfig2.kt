package app.cdss.model

/**
 * A colour rule of the CC configuration: the colour shown for a rule whose conditions hold
 * beyond the threshold.
 */
class RuleConfig2 {
    var id = 0
    var name = ""
    var configurationType = 0
    var description = ""
    var color = ""
    var threshold = 0.0
    var enabled = true
    var visible = true
    var conditions: Rule = Rule()

    override fun toString(): String =
        String.format("{RuleConfig2} id: %d, name: %s, color: %s, threshold: %s", id, name, color, threshold)
}
