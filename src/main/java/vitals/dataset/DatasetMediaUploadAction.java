/*
 * Passes the InputStream and CodedError of a dataset media file download to the presenter's
 * module, along with the dataset, patient, item and media ids and the file name captured at
 * construction.
 */
package vitals.dataset;

import com.dorsaza.app.digistatmobile.modules.vitals.VTModule;
import com.dorsaza.commonlib.exception.CodedError;

import java.io.InputStream;

import kotlin.Unit;

public final class DatasetMediaUploadAction implements functions.Function2 {
	public final ApiService presenter;
	public final String datasetId;
	public final String patientId;
	public final String itemId;
	public final String mediaId;
	public final String fileName;

	public DatasetMediaUploadAction(ApiService presenter, String datasetId, String patientId, String itemId, String mediaId, String fileName) {
		this.presenter = presenter;
		this.datasetId = datasetId;
		this.patientId = patientId;
		this.itemId = itemId;
		this.mediaId = mediaId;
		this.fileName = fileName;
	}

	@Override
	public final Object invoke(Object inputStream, Object error) {
		final InputStream inputStream1 = (InputStream) inputStream;
		final CodedError codedError = (CodedError) error;
		final VTModule module = this.presenter.module;
		// Nothing is forwarded when the module is null at call time; the stream is then not
		// touched here, and null is returned.
		if (module != null) {
			module.onDownloadActualDatasetMediaFileResponse(this.datasetId, this.patientId, this.itemId, this.mediaId, this.fileName, inputStream1, codedError);
			return Unit.INSTANCE;
		}
		return null;
	}
}
