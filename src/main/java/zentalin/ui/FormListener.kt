package zentalin.ui

/**
 * Marks a rule configuration adapter whose edited values the save button sends.
 */
interface FormListener
