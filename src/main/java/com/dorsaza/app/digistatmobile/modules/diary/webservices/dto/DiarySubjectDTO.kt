package com.dorsaza.app.digistatmobile.modules.diary.webservices.dto

class DiarySubjectDTO() {
    var ID: Int? = null
    var Index: Int? = null
    var Text: String? = null
    var Template: String? = null
    var Phrases: MutableList<DiarySubjectPhraseDTO>? = null

    /**
     * name fills Text, codeName fills Template and idx fills Index. Phrases stays null. The empty
     * primary constructor is the one the JSON reader builds the subjects of the server's notes with.
     */
    constructor(ID: Int?, name: String?, codeName: String?, idx: Int?) : this() {
        this.ID = ID
        this.Text = name
        this.Template = codeName
        this.Index = idx
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("ID:").append(ID?:"null")
        builder.append(",Index:").append(Index?:"null")
        builder.append(",Text:").append(Text?:"null")
        builder.append(",Template:").append(Template?:"null")
        builder.append(",Phrases:[")
        // Every phrase, the last included, is followed by a comma. A null list prints as
        // "Phrases:[]".
        val compIterator = Phrases?.iterator()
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
