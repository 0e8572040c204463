package zentalin.ui

/**
 * A list adapter of a rule configuration screen, whose edited values the save button sends.
 */
interface ClassDescriptorRef : FormListener
