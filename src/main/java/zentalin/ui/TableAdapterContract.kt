package zentalin.ui

/**
 * An adapter that shows a rule configuration as a table of rows and cells, whose edited values
 * the save button sends.
 */
interface TableAdapterContract : FormListener
