/*
 * X axis that adds top-label, label-alignment and grid-label-count settings to AxisBase.
 */
package chart2;

public final class XAxis extends AxisBase {

    public boolean drawTopLabels;

    public int labelAlignment;

    public int gridLabelCount;
}
