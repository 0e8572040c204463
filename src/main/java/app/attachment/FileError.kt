package app.attachment

/** Why a file chosen for a note attachment could not be used. */
enum class FileError {
    FILE_ERROR
}
