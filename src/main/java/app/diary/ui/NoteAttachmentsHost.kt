package app.diary.ui

/**
 * The note screen that an attachment grid belongs to; opening an attachment goes through it.
 */
interface NoteAttachmentsHost
