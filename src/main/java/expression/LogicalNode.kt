package expression

import app.tasks.FilterCondition

/**
 * Two sub-expressions joined by || (kind 1) or && (kind 0).
 */
class LogicalNode(val left: FilterCondition, val right: FilterCondition, val kind: Int) : FilterCondition() {

    override fun matches(dataMap: HashMap<*, *>): Boolean =
        if (kind == 1) left.matches(dataMap) || right.matches(dataMap) else left.matches(dataMap) && right.matches(dataMap)
}
