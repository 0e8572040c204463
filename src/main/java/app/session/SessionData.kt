package app.session

/**
 * The answer to a vitals session request.
 */
class SessionData
