/*
 * Declares the results the diary module reports for one patient: loaded data sets and the outcome
 * of each note operation. Every method except refresh takes the patient id first and a CodedError
 * last.
 */
package app.diary2;

import app.modules2.ModuleEventListener;

import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryCategoryPhraseDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetadataDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteHistoryDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySnapshotDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectPhraseDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryTemplateDTO;

import com.dorsaza.commonlib.exception.CodedError;

/**
 * Callback interface for patient diary communications.
 */
public interface DiaryNoteCallback extends ModuleEventListener {
	/**
	 * Snapshot, metadata and note history loads take an extra _id besides the patient id; config,
	 * template and phrase loads do not.
	 */
	void onSnapshotLoaded(String patientId, String _id, DiarySnapshotDTO snapshot, CodedError error);

	void onConfigLoaded(String patientId, DiaryConfigDTO config, CodedError error);

	void onTemplateLoaded(String patientId, DiaryTemplateDTO template, CodedError error);

	void onMetadataLoaded(String patientId, String _id, DiaryMetadataDTO metadata, CodedError error);

	void onSubjectPhrasesLoaded(String patientId, DiarySubjectPhraseDTO subjectPhrases, CodedError error);

	void onCategoryPhrasesLoaded(String patientId, DiaryCategoryPhraseDTO phrases, CodedError error);

	void onNoteHistoryLoaded(String patientId, String _id, DiaryNoteHistoryDTO historyDto, CodedError codedError);

	/**
	 * Add, edit, delete and relevance results carry a note DTO, while discard and cancel carry
	 * only an _id.
	 */
	void onNoteAdded(String patientId, DiaryNoteDTO note, CodedError codedError);

	void onNoteDiscarded(String patientId, String _id, CodedError codedError);

	void onNoteEdited(String patientId, DiaryNoteDTO note, CodedError codedError);

	void onNoteCancelled(String patientId, String _id, CodedError codedError);

	void onNoteDeleted(String patientId, DiaryNoteDTO diaryNoteDTO, CodedError error);

	void onNoteRelevanceChanged(String patientId, DiaryNoteDTO diaryNoteDTO, CodedError error);

	/**
	 * The only method that takes no arguments.
	 */
	void refresh();

	void onMetadataSaved(String patientId, DiaryMetadataDTO diaryMetadataDTO, CodedError codedError);
}
