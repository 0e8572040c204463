/*
 * Keeps the SpecimenTimestamp entries of one group in two views: a flat list in insertion order
 * and a map from timestampUtc to the entries sharing that timestamp. addData fills both views
 * together. getDataFiltered and getDataByKey read only the flat list and return new lists, so
 * callers can change the results without touching the group. copy builds a new group from the four
 * constructor values and, unless ascending is set, the same entries.
 */
package app.diary.model

import app.archive.Logger2
import app.util.toKeySegment

/**
 * Class : SpecimenDataGroup
 *
 * Holds the specimen data entries of one group, also grouped by timestamp.
 *
 */
class SpecimenDataGroup (
            var id: String,
            // part of the object key, see getObjKey()
            val index: Int,
            var text: String,
            var code: String,
        ) {
    private val tag = SpecimenDataGroup::class.java.simpleName

    /**
     * Every added entry, in insertion order; the filter and key lookups scan only this list, not
     * itemsByKey.
     */
    val items: ArrayList<SpecimenTimestamp> = ArrayList()
    // entries grouped by their timestamp
    val itemsByKey: HashMap<Long, ArrayList<SpecimenTimestamp>> =
        HashMap<Long, ArrayList<SpecimenTimestamp>>()


    val lookup = HashMap<Any, Any>()

    /**
     * Appends to items and to the bucket for the entry's timestamp, creating the bucket on first
     * use; the same entry added twice is kept twice in both views.
     */
    fun addData(data: SpecimenTimestamp ): Boolean {
        var retval = true

        if( itemsByKey.containsKey(data.timestampUtc)) {
            val arrayList = itemsByKey[data.timestampUtc]
            arrayList?.add(data)
            items.add(data)
            retval = true
        } else {
            itemsByKey[data.timestampUtc ] = arrayListOf<SpecimenTimestamp>( data )
            items.add(data)
            retval = true
        }

        return retval
    }

    /*
    *  Create a new (and shallow) copy of this object.
    *  When ascending is set, only id, index, text and code are copied.
     */
    fun copy(ascending: Boolean = false): SpecimenDataGroup {
        val newInstance = SpecimenDataGroup( this.id, this.index, this.text, this.code)
        // Entries are shared, not cloned, and itemsByKey receives the same per-timestamp lists, so
        // addData on the copy for a timestamp already present also grows the original's bucket.
        if( !ascending ) {
            newInstance.items.addAll(this.items)
            newInstance.itemsByKey.putAll(this.itemsByKey)
            newInstance.lookup.putAll(this.lookup)
        }
        return newInstance
    }

    /**
     * specimenID is matched case-insensitively, and specimenMustBeDefinitive is read only when
     * specimenID is non-empty and showOnlyUsedDigitalSpecimen is set. Example with A(x,
     * definitive), B(y, definitive), C(X, not definitive): filtering on "x" with both flags set
     * gives A; with the second flag off it gives A, B, C; with showOnlyUsedDigitalSpecimen off it
     * gives A, C.
     */
    fun getDataFiltered( specimenID: String, showOnlyUsedDigitalSpecimen: Boolean, specimenMustBeDefinitive: Boolean  ): ArrayList<SpecimenTimestamp> {

        var filteredResult = ArrayList<SpecimenTimestamp>()

        // With no specimen given, the flag either keeps only definitive entries or keeps all
        // entries.
        if( specimenID.isEmpty() ) {
            if( showOnlyUsedDigitalSpecimen ) {
                filteredResult = ArrayList<SpecimenTimestamp>()
                for( t in items ) {
                    if( t.definitive ) {
                        filteredResult.add(t)
                    }
                }
            } else {
                filteredResult.addAll(items)
            }
        } else {
            if( showOnlyUsedDigitalSpecimen ) {
                if( specimenMustBeDefinitive ) {
                    filteredResult = ArrayList<SpecimenTimestamp>()
                    for( t in items ) {
                        if( t.specId.equals(specimenID, true) &&
                            t.definitive  ) {
                            filteredResult.add(t)
                        }
                    }
                } else {
                    filteredResult = ArrayList<SpecimenTimestamp>()
                    for( t in items ) {
                        if( t.specId.equals(specimenID, true) || t.definitive  ) {
                            filteredResult.add(t)
                        }
                    }
                }
            } else {
                filteredResult = ArrayList<SpecimenTimestamp>()
                for( t in items ) {
                    if( t.specId.equals(specimenID, true) ) {
                        filteredResult.add(t)
                    }
                }
            }
        }

        Logger2.debug(tag, String.format("getDataFiltered: specimenID=%s, showOnlyComplete=%s, data.size=%d, ret.size=%d",
            specimenID, showOnlyUsedDigitalSpecimen, items!!.size, filteredResult.size ))

        return filteredResult
    }

    fun getDataByKey(key: Long) : ArrayList<SpecimenTimestamp> {
        val ret = ArrayList<SpecimenTimestamp>()
        for( t in items) {
            if( t.timestampUtc == key) {
                ret.add(t)
            }
        }
        return ret
    }

    fun getObjKey(): String {
        return String.format("%s-%s-%d", code, text.toKeySegment(), index)
    }

    override fun toString(): String {
        return String.format("{id: %s, code: %s, objKey=%s, data(%d): %s}", id, code, getObjKey(), items.size, items )
    }
    
}
