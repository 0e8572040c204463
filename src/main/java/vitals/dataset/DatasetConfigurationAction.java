/*
 * Adapts a two-argument callback into a call on the presenter's module. It forwards a string
 * result and a CodedError together with the dataset id, DTO and enabled flag captured at
 * construction.
 */
package vitals.dataset;

import com.dorsaza.app.digistatmobile.modules.vitals.VTModule;
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetConfigurationDTO;
import com.dorsaza.commonlib.exception.CodedError;

import kotlin.Unit;

public final class DatasetConfigurationAction implements functions.Function2 {
	public final ApiService presenter;

	public final String datasetId;
	public final DatasetConfigurationDTO dto;
	public final boolean enabled;

	public DatasetConfigurationAction(ApiService presenter, String datasetId, DatasetConfigurationDTO dto, boolean enabled) {
		this.presenter = presenter;
		this.datasetId = datasetId;
		this.dto = dto;
		this.enabled = enabled;
	}

	@Override
	public final Object invoke(Object dtoResult, Object errorCode) {
		final String string = (String) dtoResult;
		final CodedError codedError = (CodedError) errorCode;
		final VTModule module = this.presenter.module;
		// The module is read when the callback runs, not when it is built; if it is null by then,
		// the response is dropped and null is returned instead of Unit.
		if (module != null) {
			module.onUpdatePatientDatasetConfigurationResponse(this.datasetId, this.dto, this.enabled, string, codedError);
			return Unit.INSTANCE;
		}
		return null;
	}
}
