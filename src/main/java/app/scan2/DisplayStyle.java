/*
 * Style record of an id, a pen size and four color strings. equals compares toString output, so
 * two styles are equal when all six fields print alike, null printing as "null".
 */
package app.scan2;

public final class DisplayStyle {
	public String id;
	public Integer penSize;

	public String foreColor;
	public String backColor;
	public String fontColor;
	public String cursorColor;

	@Override
	public boolean equals(Object other) {
		return other instanceof DisplayStyle && this.toString().equals(other.toString());
	}

	@Override
	public String toString() {
		String id = this.id;
		String foreColor = this.foreColor;
		String backColor = this.backColor;
		String fontColor = this.fontColor;
		String cursorColor = this.cursorColor;
		Integer penSize = this.penSize;

		return "Id: " + id + ", ForeColor: " + foreColor + ", BackColor: " + backColor + ", FontColor: " + fontColor + ", CursorColor: " + cursorColor + ", PenSize: " + penSize;
	}
}
