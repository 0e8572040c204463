/*
 * Mutable holder for a patient's diary snapshot: patient ID, snapshot text, a total and a nullable
 * list of notes, with a readable toString.
 */
package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiarySnapshotDTO {
    var PatientID: Int? = null
    var Snapshot: String? = null
    var Total: Int? = null
    var Notes: MutableList<DiaryNoteDTO>? = null
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("Total:").append(Total?:"null")
        builder.append(",Snapshot:").append(Snapshot?:"null")
        builder.append(",PatientID:").append(PatientID?:"null")
        builder.append(",Notes:[")
        // Null Notes skips the loop and yields Notes:[]; otherwise each note is followed by a
        // comma, so two notes give Notes:[a,b,].
        val compIterator = Notes?.iterator()
        if (compIterator != null) {
            while(compIterator.hasNext()) {
                val next = compIterator.next()
                builder.append(next.toString()).append(",")
            }
        }

        builder.append("]")

        return builder.toString()
    }
}
