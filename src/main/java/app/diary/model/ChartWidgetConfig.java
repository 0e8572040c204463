/*
 * Chart widget configuration with styling defaults, a raw list of OLWidgetParameter entries and
 * conversion to JSON. The constructor fills defaults: line chart, one shared axis text color,
 * stroke width 5, legend on top, grid on both axes and zero axis ranges. The lookup and id methods
 * scan the list, and toJson writes the chart settings and each parameter under fixed keys.
 */
package app.diary.model;

import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter;

import app.archive.Logger2;
import app.media.WidgetConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChartWidgetConfig extends WidgetConfig {
	/**
	 * Elements are cast to OLWidgetParameter on every read, so an element of another type fails
	 * with ClassCastException.
	 */
	public final ArrayList parameters;
	public GridShowType gridLines;
	public boolean showValues;
	public int[] absolutePosition;
	public int defaultStrokeWidth;
	public String rightAxisTextColorDark;
	public String leftAxisTextColorDark;
	public int animate;
	public String leftAxisTextColorLight;
	public String axisXTextColorLight;
	public ChartType chartType;
	public String rightAxisTextColorLight;
	public int sampleSize;
	public String axisXTextColorDark;
	public final String logTag;
	public LegendPositionType legendPosition;
	/**
	 * Two-entry range; the default {0,0} counts as open in hasYAxisRangeOpen.
	 */
	public float[] leftAxisRange;
	public float[] rightAxisRange;

	public ChartWidgetConfig() {
		super(1);
		logTag = ChartWidgetConfig.class.getSimpleName();
		chartType = ChartType.LINE;
		leftAxisRange = new float[] { 0.0F, 0.0F };
		rightAxisRange = new float[] { 0.0F, 0.0F };
		leftAxisTextColorDark = "#999999";
		leftAxisTextColorLight = "#999999";
		rightAxisTextColorDark = "#999999";
		rightAxisTextColorLight = "#999999";
		axisXTextColorDark = "#999999";
		axisXTextColorLight = "#999999";
		defaultStrokeWidth = 5;
		sampleSize = -1;
		absolutePosition = new int[] { 0, 0 };
		legendPosition = LegendPositionType.TOP;
		gridLines = GridShowType.BOTH_AXIS;
		parameters = new ArrayList();
	}

	@Override
	public final OLWidgetParameter createParameter(int queryId, int actualDeviceId) {
		OLWidgetParameter parameterConfig = null;

		if (parameters.isEmpty()) {
			Logger2.warn(logTag, "getParameterConfiguration: WARN: parameter list is empty!!");
		} else {
			int i = 0, c = parameters.size();
			Object o;
			while (i < c) {
				o = parameters.get(i);
				i++;

				if (((OLWidgetParameter) o).parameterId == queryId && ((OLWidgetParameter) o).queryId == actualDeviceId) {
					parameterConfig = (OLWidgetParameter) o;
					break;
				}
			}
		}

		return parameterConfig;
	}

	@Override
	public final ArrayList getParameters() {
		ArrayList identifiers = new ArrayList();
		int i = 0, c = parameters.size();

		while (i < c) {
			OLWidgetParameter parameter = (OLWidgetParameter) parameters.get(i++);

			// Repeats are filtered only for positive ids, and zero or negative ids are added every
			// time. For example, ids 3, 0, 3, 0 yield [3, 0, 0].
			if (parameter.parameterId > 0) {
				if (identifiers.contains(parameter.parameterId)) {
					String msg = String.format("getParameterIDs: WARN: parameter '%d' already in list!", parameter.parameterId);
					Logger2.warn(logTag, msg);
					continue;
				}
			}

			identifiers.add(parameter.parameterId);
		}

		return identifiers;
	}

	@Override
	public final ArrayList getDataSources() {
		ArrayList identifiers = new ArrayList();
		int i = 0, c = parameters.size();

		while (i < c) {
			OLWidgetParameter parameter = (OLWidgetParameter) parameters.get(i++);

			if (parameter.queryId > 0) {
				if (identifiers.contains(parameter.queryId)) {
					String msg = String.format("getQueryIDs: WARN: queryId '%d' already in list!", parameter.queryId);
					Logger2.warn(logTag, msg);
					continue;
				}
			}

			identifiers.add(parameter.queryId);
		}

		return identifiers;
	}

	@Override
	public final JSONObject toJson() {
		try {
			JSONObject o = new JSONObject();

			JSONArray a = new JSONArray();
			for (OLWidgetParameter parameter : (ArrayList<OLWidgetParameter>) parameters) {
				JSONObject p = new JSONObject();
				p.put("id", parameter.parameterId);
				p.put("label", parameter.label);
				p.put("unitId", parameter.unitId);
				p.put("actualDeviceId", parameter.actualDeviceId);
				p.put("actualDeviceChannel", parameter.actualDeviceChannel);
				p.put("queryId", parameter.queryId);
				p.put("unitLabel", parameter.unitLabel);
				p.put("color_primary_dark", parameter.maxLabel);
				p.put("color_primary_light", parameter.minLabel);
				p.put("color_fill_dark", parameter.borderColor);
				p.put("color_fill_light", parameter.fillColor);
				p.put("color_fill_opacity", Float.valueOf(parameter.scale));
				p.put("color_marker_dark", parameter.warnColor);
				p.put("color_marker_light", parameter.alarmColor);
				p.put("symbolId", parameter.minMode.getCode());
				p.put("alarmSymbolId", parameter.maxMode.getCode());
				p.put("outboundSymbolId", parameter.valueMode.getCode());
				// Enums are written as ordinals here and below, so reordering their constants
				// changes the numbers stored in the JSON.
				p.put("lineType", parameter.scaleType.ordinal());
				p.put("lineStyle", parameter.updateMode.ordinal());
				p.put("showLine", parameter.visible);
				p.put("showValues", parameter.enabled);
				p.put("ref_YAxis", parameter.alignment.ordinal());
				p.put("groupName", parameter.title);
				p.put("driverId", parameter.driverId);
				p.put("maxDecimals", parameter.maxDecimals);
				p.put("position", parameter.position);
				a.put(p);
			}

			o.put("chart_type", chartType.ordinal());
			o.put("background_color_dark", backgroundColorDark);
			o.put("background_color_light", backgroundColorLight);
			o.put("AxisX_textcolor_dark", axisXTextColorDark);
			o.put("AxisX_textcolor_light", axisXTextColorLight);
			o.put("AxisY_left", new JSONArray(leftAxisRange));
			o.put("AxisY_right", new JSONArray(rightAxisRange));
			o.put("AxisY_left_textcolor_dark", leftAxisTextColorDark);
			o.put("AxisY_left_textcolor_light", leftAxisTextColorLight);
			o.put("AxisY_right_textcolor_dark", rightAxisTextColorDark);
			o.put("AxisY_right_textcolor_light", rightAxisTextColorLight);
			o.put("width", width);
			o.put("height", height);
			o.put("absolute_position", new JSONArray(absolutePosition));
			o.put("showLegend", legendPosition.ordinal());
			o.put("showValues", showValues);
			o.put("gridLines", gridLines.ordinal());
			o.put("animate", animate);
			o.put("dataSource", dataSource);
			o.put("parameters", a);

			return o;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final boolean hasYAxisRangeOpen(Alignment axis) {
		// Returns true only when the chosen range has exactly two entries that are both 0. For
		// example, {0,0} gives true and {0,100} gives false. Any alignment other than LEFT or
		// RIGHT, null included, throws.
		boolean result = true;

		if (axis == Alignment.LEFT) {
			float ranges[] = leftAxisRange;
			if (ranges.length != 2 || ranges[0] != 0.0F || ranges[1] != 0.0F) {
				result = false;
			}
		} else if (axis == Alignment.RIGHT) {
			float ranges[] = rightAxisRange;
			if (ranges.length != 2 || ranges[0] != 0.0F || ranges[1] != 0.0F) {
				result = false;
			}
		} else {
			throw new RuntimeException("hasYAxisRangeOpen: invalid parameter");
		}

		return result;
	}

	@Override
	public final String toString() {
		// Shows only type and size, for example "chart_type: LINE, size: 300x200".
		return String.format("chart_type: %s, size: %dx%d", chartType, width, height);
	}

	// rethrows the given throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and T is inferred as RuntimeException at the call site, so a
		// checked exception passes through undeclared. The RuntimeException return type only lets
		// callers write throw rethrow(t).
		throw (T) thrown;
	}
}
