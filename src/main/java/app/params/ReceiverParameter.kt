package app.params

/**
 * The receiver that a built component is called on.
 */
interface ReceiverParameter
