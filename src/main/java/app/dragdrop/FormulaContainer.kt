package app.dragdrop

/**
 * A view group that holds the tokens of a formula and accepts dropped ones.
 */
interface FormulaContainer
