package app.request

/**
 * Who is told the outcome of a request sent with a text value.
 */
interface RequestListener
