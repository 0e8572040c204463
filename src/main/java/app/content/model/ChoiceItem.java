package app.content.model;

import app.archive.Logger2;

/**
 * A ChoiceItem is one out of a list of string options
 * which can be used to describe the value of a Measurement.
 */
public final class ChoiceItem {

    public String id;
    public String label;
    public String checkedValue;
    public String color;
    public String scoreText;

    public boolean hasColor()
    {
        return ((color == null) || color.isEmpty()) ? false : true;
    }

    /**
     * @return true if this item is checked, false if it is unchecked or undefined.
     */
    public boolean isCheckedFlag()
    {
        // Only "1" or "true" in any case count as checked; setChecked writes "true" or "false".
        return ((checkedValue == null) || !(checkedValue.equals("1") || checkedValue.equalsIgnoreCase("true"))) ? false : true;
    }

    public void setChecked(boolean flag)
    {
        // The log shows the item's state before the change.
        Logger2.verbose("i", "setChecked: new=" + flag + " --- item=" + this.toString());
        checkedValue = flag ? "true" : "false";
    }

    @Override
    public boolean equals(Object instance)
    // compare this item to another ChoiceItem instance...
    {
        // Equality depends on id alone; id must be non-null and the argument a ChoiceItem, or this
        // throws.
        return this.id.equals(((ChoiceItem) instance).id);
    }

    @Override
    public String toString()
    {
        return "i {" + "id: " + id + ", " + "label: " + label + ", " + "isChecked: " + isCheckedFlag() + ", " + "color: " + color + ", " + "scoreString: " + scoreText + "}";
    }
}
