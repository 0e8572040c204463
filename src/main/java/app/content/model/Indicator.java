/*
 * Describes an indicator and turns it into a Measurement. applyDefaults replaces null strings with
 * empty ones, filterDistinct selects entries whose key and display text differ, and toMeasurement
 * copies fields under different names and converts the option and media lists. createScore builds
 * a fixed indicator named Score.
 */
package app.content.model;

import java.util.ArrayList;

public final class Indicator {
    public String id;
    public String sdId;
    public String name;
    public String label;
    public String scoreKey;
    public String defaultValue;
    public String defaultScore;
    public String scale;
    public String lowerLimit;
    public String upperLimit;
    public String displayText = "";
    public String rangeText = "";
    /**
     * Final and created up front, so toMeasurement can iterate without a null check; elements are
     * expected to be OptionEntry and MediaBase respectively.
     */
    public final ArrayList optionList = new ArrayList<>();
    public final ArrayList mediaList = new ArrayList<>();
    public String unitText;
    //
    public String note;
    public String detail;
    //
    public String code;
    public String sourceUrl;
    public String key;
    public String extra;

    public Indicator() {
    }

    public Indicator(String id, String sourceUrl) {
        this.id = id;
        this.sourceUrl = sourceUrl;
    }

    /**
     * Only name, label, scoreKey, defaultValue and defaultScore are set; id and the other fields
     * keep their defaults.
     */
    public static Indicator createScore() {
        Indicator wae = new Indicator();
        // make up the measurement title here
        wae.name = "Score";
        wae.label = "Score";
        wae.scoreKey = "Score";
        wae.defaultValue = "";
        wae.defaultScore = "99";
        return wae;
    }

    /**
     * Select indicators with non-empty values for "key" and "displayText" where the key differs from the displayText
     *
     * @param src source list of Indicator objects
     * @return filtered list
     */
    public static ArrayList filterDistinct(ArrayList src) {
        ArrayList ans = new ArrayList<>();
        Indicator tmp;
        for (int i = 0; i < src.size(); i++) {
            tmp = (Indicator) src.get(i);
            // Example: key "a" with displayText "b" is kept; key "a" with displayText "a", or
            // either one null or empty, is dropped.
            if ((tmp.key != null) && !tmp.key.isEmpty() && (tmp.displayText != null) && !tmp.displayText.isEmpty() && (!tmp.key.equals(tmp.displayText))) {
                ans.add(tmp);
            } // if
        } // for
        return ans;
    }

    /**
     * scale, code and key are left as they are and may stay null.
     */
    public void applyDefaults() {
        id = (null == id) ? "" : id;
        sdId = (null == sdId) ? "" : sdId;
        name = (null == name) ? "" : name;
        label = (null == label) ? "" : label;
        scoreKey = (null == scoreKey) ? "" : scoreKey;
        defaultValue = (null == defaultValue) ? "" : defaultValue;
        defaultScore = (null == defaultScore) ? "" : defaultScore;
        extra = (null == extra) ? "" : extra;
        displayText = (null == displayText) ? "" : displayText;
        rangeText = (null == rangeText) ? "" : rangeText;
        lowerLimit = (null == lowerLimit) ? "" : lowerLimit;
        upperLimit = (null == upperLimit) ? "" : upperLimit;
        unitText = (null == unitText) ? "" : unitText;
        note = (null == note) ? "" : note;
        detail = (null == detail) ? "" : detail;
        sourceUrl = (null == sourceUrl) ? "" : sourceUrl;
    }

    /**
     * Fields map by position rather than by name, for example scoreKey to label, label to sdId,
     * defaultScore to typeCode and displayText to value.
     */
    public Measurement toMeasurement() {
        Measurement result = new Measurement();
        result.id = this.id;
        result.name = name;
        result.label = scoreKey;
        result.sdId = label;
        result.unit = defaultValue;
        result.typeCode = defaultScore;
        result.value = displayText;
        result.startTime = scale;
        result.maxValue = lowerLimit;
        result.minValue = upperLimit;
        result.canBeRequestedText = unitText;
        result.rangeText = note;
        result.rangeNote = detail;
        result.alias = sourceUrl;
        result.description = this.rangeText;
        for (int i = 0; i < optionList.size(); ++i) {
            OptionEntry b = (OptionEntry) optionList.get(i);
            ChoiceItem ci = new ChoiceItem();
            ci.id = b.id;
            ci.label = b.name;
            ci.scoreText = b.value;
            // Options start unchecked; the option's type string becomes the item's color.
            ci.setChecked(false);
            ci.color = b.type;
            result.dataItems.add(ci);
        } // for
        for (int i = 0; i < mediaList.size(); ++i) {
            MediaBase b = (MediaBase) mediaList.get(i);
            // Every media entry becomes a type 1 item with only its id and file name copied, so
            // addMediaItem logs its media type warning for each one.
            MediaItem vi = new MediaItem(1);
            vi.mediaId = b.mediaId;
            vi.filename = b.filename;
            result.addMediaItem(vi);
        } // for
        return result;
    }

    /**
     * Prints the display text under the value key.
     */
    @Override
    public String toString() {
        String me = "f";
        return me + "{" + "id: " + id + ", " + "label: " + label + ", " + "name: " + name + ", " + "value=" + displayText + "}";
    }
}
