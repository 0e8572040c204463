/*
 * Forwards the result of one of two item-level requests to the presenter's module, with the
 * dataset, item and patient ids captured at construction. Kind 0 hands over a
 * DatedDefaultValueItemDTO as the dated default value. Every other kind hands over an array of
 * DatasetItemMediaDTO as the dataset medias. The CodedError goes along in both cases.
 */
package vitals.dataset;

import com.dorsaza.app.digistatmobile.modules.vitals.VTModule;
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetItemMediaDTO;
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO;
import com.dorsaza.commonlib.exception.CodedError;

import kotlin.Unit;

public final class DatedDefaultValueAction implements functions.Function2 {
	public final ApiService presenter;
	public final String datasetId;
	public final String itemId;
	public final String patientId;

	/**
	 * Only 0 is tested; any other value selects the media branch.
	 */
	public final int kind;

	public DatedDefaultValueAction(ApiService presenter,
									  String datasetId,
									  String itemId,
									  String patientId,
									  int kind) {
		this.kind = kind;
		this.presenter = presenter;
		this.datasetId = datasetId;
		this.itemId = itemId;
		this.patientId = patientId;
	}

	@Override
	public final Object invoke(Object dtoResult, Object errorCode) {
		switch (this.kind) {
			case 0: {
				final DatedDefaultValueItemDTO datedDefaultValueItemDTO = (DatedDefaultValueItemDTO) dtoResult;
				final CodedError codedError = (CodedError) errorCode;
				final VTModule module = this.presenter.module;
				Unit result;
				// When no module is set at call time, the response is dropped and null is returned
				// instead of Unit.
				if (module != null) {
					module.onGetDefaultDatedValueResponse(this.datasetId, this.itemId, this.patientId, datedDefaultValueItemDTO, codedError);
					result = Unit.INSTANCE;
				} else {
					result = null;
				}
				return result;
			}
			default: {
				final DatasetItemMediaDTO[] datasetItemMediaDTOS = (DatasetItemMediaDTO[]) dtoResult;
				final CodedError codedError1 = (CodedError) errorCode;
				final VTModule module1 = this.presenter.module;
				Unit result;
				if (module1 != null) {
					module1.onGetActualDatasetMediasResponse(this.datasetId, this.itemId, this.patientId, datasetItemMediaDTOS, codedError1);
					result = Unit.INSTANCE;
				} else {
					result = null;
				}
				return result;
			}
		}
	}
}
