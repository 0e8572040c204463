package zentalin.ui

/**
 * A list adapter of a rule configuration screen.
 */
interface ClassDescriptorRef
