/*
 * Widget configuration with filter, parameter, limit, offset and sort fields that start empty,
 * zero or false. toString appends the parameters list to the base class text.
 */
package app.diary.model;

import app.media.WidgetConfig;

import java.util.ArrayList;
import java.util.List;

public final class ParameterizedQuery extends WidgetConfig {
	public String filter = "";
	public final ArrayList parameters = new ArrayList();
	public int maxResults;
	public int offset;
	public boolean ascending;
	public List sortFields = new ArrayList();

	public ParameterizedQuery() {
		super(1);
	}

	@Override
	public final String toString() {
		return String.format("%s, parameters: %s", super.toString(), parameters);
	}
}
