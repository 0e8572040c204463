/*
 * Pairs patient data with a bed list and a count derived from that list.
 */
package app.ui.dispatch;

import core.PatientData;

import java.util.ArrayList;

public final class BedCounter {
    public final PatientData stats;
    public final ArrayList beds;
    public int count = 0;

    public boolean loaded;
    public BedCounter() {
        this.stats = new PatientData();
        this.beds = new ArrayList<>();
        this.loaded = false;
        this.count = 0;
    }

    /**
     * getCount only raises count to beds.size() when it is 0 or smaller: count 0 with 3 beds gives
     * 3, while count 5 with 3 beds stays 5.
     */
    public final int getCount() {
        if (this.count == 0 || this.count < this.beds.size())
            this.count = this.beds.size();

        return this.count;
    }
}
