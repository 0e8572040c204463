package app.alarm.rule

import app.cdss.driver.CdssParam
import app.cdss.model.ComparisonOperator
import app.cdss.model.Priority
import app.dialog.ResultCallback

/**
 * Receives the choices made on an alarm formula: the parameter of a comparison, a join operator,
 * or the alarm level of the whole formula.
 */
internal interface FormulaActionHandler {
    fun selectDeviceParameter(param: CdssParam?, operator: ComparisonOperator, listener: ResultCallback)
    fun selectFormulaElement(operator: JoinOperator, listener: ResultCallback)
    fun applyAlarmLevel(formula: AlarmFormula, priority: Priority)
}
