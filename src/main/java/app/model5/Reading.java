/*
 * Mutable model holding index bounds, a count and a scale factor.
 */
package app.model5;

import model.ModelBase;

public final class Reading extends ModelBase {
    public int minIndex;
    public int maxIndex;
    public int count;
    public float scale;
}
