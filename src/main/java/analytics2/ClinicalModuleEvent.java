/*
 * Builds a clinical-type analytics event tagged with the module name looked up from a module
 * number; the no-argument form uses number 11.
 */
package analytics2;

import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Tag;

import app.tracking.EventType;

public final class ClinicalModuleEvent extends Event
{
	public ClinicalModuleEvent(int moduleNumber)
	{
		super(EventType.CLINICAL);
		String moduleName = androidx.savedstate.SavedStateHelpers.getModuleName(moduleNumber);
		addTag(Tag.MODULE, moduleName);
	}

	public ClinicalModuleEvent()
	{
		this(11);
	}
}
