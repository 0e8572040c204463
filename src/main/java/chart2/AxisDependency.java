/*
 * Side of the chart that a YAxis is bound to: left or right.
 */
package chart2;

public enum AxisDependency {
    LEFT, RIGHT;
}
