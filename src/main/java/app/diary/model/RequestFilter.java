/*
 * Widget configuration made only of public fields with fixed defaults: header and footer shown,
 * disabled, and zero count, flags and start index.
 */
package app.diary.model;

import app.media.WidgetConfig;

public final class RequestFilter extends WidgetConfig {
	public String title = "";
	public String format = "15;AS1;P";
	public int count;
	public String filter = "F";
	public boolean showHeader = true;
	public boolean showFooter = true;
	public int flags;
	public String label = "";
	public String description = "";
	public int startIndex;
	public boolean enabled;

	public RequestFilter() {
		super(1);
	}
}
