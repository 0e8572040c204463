package app.dragdrop

/**
 * A view holder that shows the title of the formula being edited.
 */
interface FormulaAdapterListener
