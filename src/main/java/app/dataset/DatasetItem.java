/*
 * Mutable record of one dataset value with its index value, unit, unit ID, item ID and timestamp,
 * all held as strings. clone builds an independent record with the same six fields, and toString
 * gives a one-line dump of them.
 */
package app.dataset;

public final class DatasetItem {
    public String indexValue;
    public String unit;
    public String value;
    public String unitId;
    public String datasetItemId;
    public String timestamp;

    public DatasetItem() {

    }

    public DatasetItem(int ignored) {

    }

    @Override
    public final DatasetItem clone() {
        String indicatorID = this.datasetItemId;
        String value = this.value;
        String index = this.indexValue;
        String unitID = this.unitId;
        String unit = this.unit;
        String ts = this.timestamp;
        DatasetItem vsDataItem = new DatasetItem(0);
        vsDataItem.datasetItemId = indicatorID;
        vsDataItem.value = value;
        vsDataItem.unitId = unitID;
        vsDataItem.unit = unit;
        vsDataItem.timestamp = ts;
        vsDataItem.indexValue = index;
        return vsDataItem;
    }

    public final void setDatasetItemId(String indicatorID) {
        this.datasetItemId = indicatorID;
    }

    public final void setIndexValue(String indexValue) {
        this.indexValue = indexValue;
    }

    public final void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public final void setUnitId(String unitID) {
        this.unitId = unitID;
    }

    public final void setUnit(String unit) {
        this.unit = unit;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        // Null fields print as the text null.
        return "{datasetItemID: " + this.datasetItemId + ", value: " + this.value + ", index value: " + this.indexValue
                + ", unit: " + this.unit + ", unitID: " + this.unitId + ", timestamp: " + this.timestamp;
    }
}
