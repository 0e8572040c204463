/*
 * Plain holder of three antibiotic result strings whose toString prints every field, with null
 * shown as "null".
 */
package app.diary.model;

public final class AntibioticResult {
	public String value;
	public String text;
	public String resistances;

	@Override
	public final String toString() {
		return String.format("{value: %s, text: %s, resistances: %s}", value == null ? "null" : value, text == null ? "null" : text, resistances == null ? "null" : resistances);
	}
}
