/*
 * Routes the two-argument callback of several dataset requests to the presenter's module, choosing
 * the handler by the kind given at construction. Kind 0 forwards an actual dataset, kind 1 a paged
 * list of short datasets, kind 2 a list of patient datasets, and any other value the available
 * patient datasets. Each passes along the captured dataset id and the CodedError.
 */
package vitals.dataset;

import com.dorsaza.app.digistatmobile.modules.vitals.VTModule;
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.AvailableDatasetPatientDTO;
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetBaseDTO;
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetPatientDTO;
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.ShortActualDatasetPagedListDTO;
import com.dorsaza.commonlib.exception.CodedError;

import java.util.ArrayList;

import kotlin.Unit;

import kotlin.collections.ArraysKt;

public final class DatasetFetchAction implements functions.Function2 {
	/**
	 * Selects the branch in invoke; values other than 0, 1 and 2 all take the default branch, so
	 * they cast the result to an AvailableDatasetPatientDTO array and a result of another type
	 * throws ClassCastException.
	 */
	public final int kind;

	public final ApiService presenter;
	public final String datasetId;


	public DatasetFetchAction(ApiService presenter,
								 String datasetId,
								 int kind) {
		this.kind = kind;
		this.presenter = presenter;
		this.datasetId = datasetId;
	}

	@Override
	public final Object invoke(Object dtoResult, Object errorCode) {
		VTModule module;

		switch (this.kind) {
			case 0: {
				final DatasetBaseDTO datasetBaseDTO = (DatasetBaseDTO) dtoResult;
				final CodedError codedError = (CodedError) errorCode;
				// The module is looked up on each call; with no module, the response is discarded
				// and null is returned rather than Unit.
				module = this.presenter.module;
				Unit result;
				if (module != null) {
					module.onGetPatientActualDatasetResponse(this.datasetId, datasetBaseDTO, codedError);
					result = Unit.INSTANCE;
				} else {
					result = null;
				}
				return result;
			}
			case 1: {
				final ShortActualDatasetPagedListDTO shortActualDatasetPagedListDTO = (ShortActualDatasetPagedListDTO) dtoResult;
				final CodedError codedError1 = (CodedError) errorCode;
				module = this.presenter.module;
				Unit result;
				if (module != null) {
					module.onGetPatientActualDatasetPagedResponse(this.datasetId, shortActualDatasetPagedListDTO, codedError1);
					result = Unit.INSTANCE;
				} else {
					result = null;
				}
				return result;
			}
			case 2: {
				final DatasetPatientDTO[] datasetPatientDTOs = (DatasetPatientDTO[]) dtoResult;
				final CodedError codedError2 = (CodedError) errorCode;
				module = this.presenter.module;
				// The array is copied into an ArrayList for the handler; a null array stays null,
				// so the handler gets null rather than an empty list, while an empty array gives
				// an empty list.
				ArrayList datasetPatientDTOList = null;
				Object result = null;
				if (module != null) {
					if (datasetPatientDTOs != null) {
						datasetPatientDTOList = new ArrayList<>();
						ArraysKt.toCollection(datasetPatientDTOs, datasetPatientDTOList);
					}
					module.onGetPatientDatasetsResponse(this.datasetId, datasetPatientDTOList, codedError2);
					result = Unit.INSTANCE;
				}
				return result;
			}
			default: {
				final AvailableDatasetPatientDTO[] availableDatasetPatientDTOs = (AvailableDatasetPatientDTO[]) dtoResult;
				final CodedError codedError3 = (CodedError) errorCode;
				module = this.presenter.module;
				Unit result;
				if (module != null) {
					module.onGetAvailablePatientDatasetsResponse(this.datasetId, availableDatasetPatientDTOs, codedError3);
					result = Unit.INSTANCE;
				} else {
					result = null;
				}
				return result;
			}
		}
	}
}
