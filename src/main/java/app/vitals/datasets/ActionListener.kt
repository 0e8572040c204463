package app.vitals.datasets

/**
 * A vitals screen that shows its values as a graph.
 */
interface ActionListener
