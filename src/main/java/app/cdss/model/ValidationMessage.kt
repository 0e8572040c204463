/*
 * Pairs an item label, like its 1-based number, with an ErrorCode.
 */
package app.cdss.model

class ValidationMessage(val name: String, val status: ErrorCode) {
}
