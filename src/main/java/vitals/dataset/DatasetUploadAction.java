/*
 * Serves as the callback for two dataset requests, chosen by which constructor built it. The
 * sub-item constructor sets kind 0, whose invoke forwards a DatasetSubItemDTO. The file
 * constructor sets kind 1, whose invoke logs the file and current module, then forwards the string
 * response with the file. Both hand over the captured dataset, item and patient ids and return
 * Unit only when the module is present.
 */
package vitals.dataset;

import com.dorsaza.app.digistatmobile.modules.vitals.VTModule;
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetSubItemDTO;
import com.dorsaza.commonlib.exception.CodedError;

import java.io.File;

import kotlin.Unit;

public final class DatasetUploadAction implements functions.Function2 {
	public final ApiService presenter;
	public final String datasetId;
	public final String itemId;
	public final String patientId;
	// Sub item id for kind 0, file to upload for kind 1
	public final Object valueOfArg;
	/**
	 * Set only by the constructors, so it always matches the type stored in valueOfArg and the
	 * cast in invoke.
	 */
	public final int kind;

	public DatasetUploadAction(ApiService presenter, String datasetId, String itemId, String patientId, String subItemId) {
		this.kind = 0;
		this.presenter = presenter;
		this.datasetId = datasetId;
		this.itemId = itemId;
		this.patientId = patientId;
		this.valueOfArg = subItemId;
	}

	public DatasetUploadAction(ApiService presenter, File file, String datasetId, String itemId, String patientId) {
		this.kind = 1;
		this.presenter = presenter;
		this.valueOfArg = file;
		this.datasetId = datasetId;
		this.itemId = itemId;
		this.patientId = patientId;
	}

	@Override
	public final Object invoke(Object dtoResult, Object errorCode) {
		Unit result = null;

		switch (this.kind) {
			case 0: {
				final DatasetSubItemDTO datasetSubItemDTO = (DatasetSubItemDTO) dtoResult;
				final CodedError codedError = (CodedError) errorCode;
				final VTModule module = presenter.module;
				if (module != null) {
					module.onGetSubitemFromItemResponse(datasetId, itemId, patientId, (String) valueOfArg, datasetSubItemDTO, codedError);
					result = Unit.INSTANCE;
				}
				return result;
			}
			default: {
				final String response = (String) dtoResult;
				final CodedError codedError1 = (CodedError) errorCode;
				final File file = (File) valueOfArg;
				// The log runs before the null check, so it records a missing module as well.
				androidx.savedstate.SavedStateHelpers.logInfo("uploadDatasetMedia: file=%s, listener=%s", 2, presenter.tag, new Object[]{file, presenter.module});
				final VTModule module1 = presenter.module;
				if (module1 != null) {
					module1.onUploadMediaItemResponse(datasetId, file, itemId, patientId, response, codedError1);
					result = Unit.INSTANCE;
				}
				return result;
			}
		}
	}
}
