/*
 * Default bounds are Float.MIN_VALUE, the smallest positive float, and Float.MAX_VALUE; value
 * starts at -1.
 */
package app.scan2;

public final class FloatRange2 {
	public float minValue;
	public float maxValue;
	public float value;

	public FloatRange2() {
		this.minValue = Float.MIN_VALUE;
		this.maxValue = Float.MAX_VALUE;
		this.value = -1.0f;
	}

	public FloatRange2(int ignored) {
	}
}
