/*
 * Base rule that carries identity fields and default checks; subclasses override getType, so the
 * type comparison in contentEquals and the check in isKnownType use the subclass's own type.
 */
package app.cdss.model

open class Rule {
        var kind: FormulaKind = FormulaKind.UNKNOWN
        var patientId: String = ""
        var ruleId: String = ""
        var name = "TBD"

        open fun copy(): Rule {
                val rule = Rule()
                rule.kind = kind
                rule.patientId = patientId
                rule.ruleId = ruleId
                rule.name = name
                return rule
        }

        open fun getValidationMessages(): ArrayList<ValidationMessage> {
                return arrayListOf()
        }

        open fun getType(): FormulaKind {
                return kind
        }

        /**
         * Rules match only when type, patientId, ruleId and name are all equal; null or non-Rule
         * input gives false.
         */
        open fun contentEquals(other: Any?): Boolean {
                if (other != null && other is Rule) {
                        return this.getType() == other.getType() &&
                                this.patientId == other.patientId &&
                                this.ruleId == other.ruleId &&
                                this.name == other.name
                }
                return false
        }

        /**
         * Subclasses call this first and fail when it fails.
         */
        open fun isKnownType(): Boolean {
                return getType() != FormulaKind.UNKNOWN
        }

        override fun toString(): String {
                return String.format("ruleId: %s, patientId: %s", ruleId, patientId)
        }

}
