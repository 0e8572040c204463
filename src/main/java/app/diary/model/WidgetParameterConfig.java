/*
 * Widget configuration that holds a raw list of OLWidgetParameter entries and a validity flag that
 * starts true. It looks up one entry by two ids and extracts lists of parameter ids or query ids,
 * skipping repeated positive ids with a warning.
 */
package app.diary.model;

import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter;

import app.archive.Logger2;
import app.media.WidgetConfig;

import java.util.ArrayList;

public final class WidgetParameterConfig extends WidgetConfig {
	/**
	 * Every element is cast to OLWidgetParameter when read, so an element of any other type fails
	 * with ClassCastException.
	 */
	public final ArrayList parameters;
	public boolean valid;
	public final String logTag;

	public WidgetParameterConfig() {
		super(1);
		logTag = WidgetParameterConfig.class.getSimpleName();
		valid = true;
		parameters = new ArrayList();
	}

	@Override
	public final OLWidgetParameter createParameter(final int queryId, final int actualDeviceId) {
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

		return  parameterConfig;
	}

	@Override
	public final ArrayList getParameters() {
		final ArrayList identifiers = new ArrayList();
		int i = 0, c = parameters.size();

		while (i < c) {
			final OLWidgetParameter parameter = (OLWidgetParameter) parameters.get(i);
			i++;

			// Repeats are checked only for positive ids, so ids of zero or below are added every
			// time. For example, ids 0, 0, 5, 5 give [0, 0, 5].
			if (parameter.parameterId > 0) {
				if (identifiers.contains(parameter.parameterId)) {
					final String msg = String.format("getParameterIDs: WARN: parameter '%d' already in list!", parameter.parameterId);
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
		final ArrayList identifiers = new ArrayList();
		int i = 0, c = parameters.size();

		while (i < c) {
			final OLWidgetParameter parameter = (OLWidgetParameter) parameters.get(i++);

			// Same rule as getParameters, applied to queryId.
			if (parameter.queryId > 0) {
				if (identifiers.contains(parameter.queryId)) {
					final String msg = String.format("getQueryIDs: WARN: queryId '%d' already in list!", parameter.queryId);
					Logger2.warn(logTag, msg);
					continue;
				}
			}

			identifiers.add(parameter.queryId);
		}

		return identifiers;
	}

	@Override
	public final String toString() {
		return String.format("%s, parameters: %s", super.toString(), parameters);
	}
}
