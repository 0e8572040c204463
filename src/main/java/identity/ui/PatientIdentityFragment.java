/*
 * Drives the patient identity step: it gets a patient code from a scan or from the activity's
 * current patient, turns it into a patient through the service, shows that patient's details and
 * picture, and uploads a newly cropped picture. With a barcode or NFC search script configured, a
 * code goes through resolvePatientCode, whose answer reaches onMessage and then
 * requestPatientByCode; otherwise queryPatientData sends a one-result patient search.
 * onFilteredList turns a search result into the record passed to onPatientReceived. lastScanCode
 * and the static lastScanSource carry a scan across these callbacks, and onServiceBound retries a
 * waiting code and a picture that arrived while unbound.
 */
package identity.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.archive.Logger2;
import helpers.LogHelper;
import app.clicks.MultiTypeHandler;
import app.collections.ViewUtils;
import app.dispatch.CommandDispatcher;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.identity.AttachState;
import app.identity.BarcodeScannerManager;
import app.prefs.AppPreferences;
import app.ui.dispatch.PatientRecord;
import app.ui.dispatch.TaskDispatcher;
import app.ui.util2.FileUtils;
import app.xml.PatientSearchMessage;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.exception.UMSError;
import core.DomainItem;
import core.DomainItemContainer;
import core.PatientData;
import identity.CaptureMethod;
import scan.ScanMode;
import helpers.ToastUtils;
import resource.ResourceInfo;
import scansource.IdSourceType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * activity and contentView are inherited from the base class chain; this class adds the scan,
 * search and picture handling on top.
 */
public class PatientIdentityFragment extends BaseIdentityFragment {
   public ImageView pictureView = null;
   /**
    * Static, so the last scan source is shared by every instance and outlives the fragment;
    * UNKNOWN makes onMessage drop a resolved code.
    */
   public static IdSourceType lastScanSource = IdSourceType.UNKNOWN;
   /**
    * Code still waiting to become a patient; it is cleared once a search or code request has been
    * sent, and kept otherwise so onServiceBound can retry it.
    */
   public String lastScanCode = null;
   /**
    * Empty until a cropped picture arrives; while set, together with pictureFileName, the confirm
    * button uploads instead of confirming.
    */
   public String pictureUuid = "";
   /**
    * Always the UUID plus ".jpg", so a UUID u gives "u.jpg".
    */
   public String pictureFileName = "";
   /** A cropped picture that came while the service was unbound, uploaded once it is bound. */
   public Uri pendingPicture = null;

   @Override
   public final void onRequestCreateTempPatientWnd() {
      super.onRequestCreateTempPatientWnd();
      Logger2.verbose("s", "onRequestCreateTempPatientWnd");
      IDActivity activity = this.activity;
      if (activity != null) {
         Logger2.debug("IDActivity", "startAddPatientFragment");
         // Old fragments are reset, then a new LocationSelectionFragment is stored on the activity
         // and swapped into the content container with a back-stack entry, so Back undoes the
         // swap.
         activity.resetFragments();
         FragmentManager fragmentManager = activity.getSupportFragmentManager();
         activity.addPatientFragment = new LocationSelectionFragment();

         try {
            fragmentManager.beginTransaction().replace(R.id.id_activity_content, activity.addPatientFragment, "IDAddPatientFragment").addToBackStack((String)null).commit();
         } catch (IllegalStateException e) {
            fragmentManager.beginTransaction().replace(R.id.id_activity_content, activity.addPatientFragment, "IDAddPatientFragment").addToBackStack((String)null).commitAllowingStateLoss();
         }

      }
   }

   @Override
   public final void onRequestSearchWnd() {
      super.onRequestSearchWnd();
      Logger2.verbose("s", "onRequestSearchWnd");
      IDActivity activity = this.activity;
      if (activity != null) {
         AttachState flow = activity.getFlow();
         int target = activity.getScanTargetType();
         Logger2.info("IDActivity", "startSearchPatientFragment: flow=" + flow + ", target=" + LogHelper.scanTargetName(target));
         activity.resetFragments();
         FragmentManager fragmentManager = activity.getSupportFragmentManager();
         // Same replace-with-back-stack sequence as onRequestCreateTempPatientWnd, here with a new
         // PatientSearchFragment held by the activity.
         activity.setPatientSearchFragment(new PatientSearchFragment());

         try {
            fragmentManager.beginTransaction().replace(R.id.id_activity_content, activity.getPatientSearchFragment(), "IDSearchPatientFragment").addToBackStack((String)null).commit();
         } catch (IllegalStateException e) {
            fragmentManager.beginTransaction().replace(R.id.id_activity_content, activity.getPatientSearchFragment(), "IDSearchPatientFragment").addToBackStack((String)null).commitAllowingStateLoss();
         }

      }
   }

   @Override
   public final void onServiceBound() {
      IdSourceType source = lastScanSource;
      String code = this.lastScanCode;
      Logger2.verbose("s", "onServiceBound: lastScanSourceReq=" + source + ", lastScanCode=" + code);
      // The field is cleared before the replay, so onImageSaved can stash the picture again if the
      // service is still missing.
      if (this.pendingPicture != null) {
         Uri picture = this.pendingPicture;
         this.pendingPicture = null;
         this.onImageSaved(picture, null);
      }
      // Only when no current patient is set is the saved code retried, and the configured scripts
      // choose between resolving and a direct search.
      if (this.activity.getPatient() == null) {
         // These two reads only feed the log line; the decision below calls hasScanScript again.
         boolean hasBarcodeScript = AppPreferences.getInstance(this.getContext()).hasBarcodeSearchPatientScript();
         String nfcScript = ((SharedPreferences)AppPreferences.getInstance(this.getContext()).holder).getString("NfcSearchPatientScript", "");
         Logger2.verbose("s", "onServiceBound: hasBarcodeScript=" + hasBarcodeScript + ", hasNfcScript=" + (nfcScript != null && !nfcScript.isEmpty()));
         // A null or empty lastScanCode makes either path only log a warning and send nothing.
         if (this.hasScanScript()) {
            this.resolvePatientCode(this.lastScanCode, lastScanSource);
         } else if (this.queryPatientData(this.lastScanCode)) {
            // The code is cleared only when a search request was actually sent.
            this.lastScanCode = null;
         }
      }
   }

   @Override
   public final void onFilteredList(ArrayList list, ServerError error) {
      super.onFilteredList(list, error);
      // A server error is passed on unchanged as the ErrorInfo, and record stays null in that
      // case.
      ErrorInfo errorInfo = error;
      PatientRecord record = null;
      if (error == null) {
         // Only the first item of a successful list is used; an empty list becomes an ErrorInfo
         // built from the patient label and 100, so onPatientReceived shows a toast and returns to
         // the mode fragment.
         if (list.size() > 0) {
            record = new PatientRecord((DomainItem)list.get(0));
         } else {
            Logger2.warn("s", "onPatientSearchResult: WARN! invalid arrItems returned!");
            errorInfo = new ErrorInfo(this.getString(R.string.patient), 100);
         }
      }

      this.onPatientReceived(record, errorInfo);
   }

   @Override
   public final void onMessage(String code, ServerError error) {
      super.onMessage(code, error);
      // The source is the one resolvePatientCode stored; UNKNOWN drops the code.
      IdSourceType sourceReq = lastScanSource;
      Logger2.verbose("s", "onResolvePatientCode: error=" + error + ", sourceReq=" + sourceReq + ", code=" + code);
      if (error != null) {
         // An error only shows a toast and leaves lastScanCode as it was.
         ToastUtils.showToast(this.getActivity(), error.formatMessage());
      } else {
         IdSourceType source = lastScanSource;
         if (source == IdSourceType.UNKNOWN) {
            Logger2.warn("s", "onResolvePatientCode: WARN: sourceReq not handled: " + source);
            return;
         }

         // The resolved code names the patient, which the identity module asks for. The code is
         // kept until the request is sent, so a missing module leaves it for onServiceBound to retry.
         this.lastScanCode = code;
         if (code != null && !code.isEmpty() && this.activity != null && this.activity.getModule() != null) {
            this.activity.getModule().requestPatientByCode(code);
            this.lastScanCode = null;
         }
      }

   }

   @Override
   public final void onPatientPictureSaved(ServerError error) {
      Logger2.debug("s", "onPatientPictureSaved: err=" + error);
      // On error only a toast is shown; on success the identity is confirmed.
      if (error != null) {
         IDActivity activity = this.activity;
         if (activity != null) {
            ToastUtils.showToast(activity, this.getString(R.string.error_save_picture));
         }
      } else {
         IDActivity activity = this.activity;
         if (activity != null) {
            activity.onPatientIdentityConfirm(true);
         }
      }

      // The pair is cleared in both cases, so a later confirm no longer sends the save request.
      this.pictureUuid = "";
      this.pictureFileName = "";
   }

   @Override
   public final void onError(String patientId) {
      ViewUtils.logMessage("onPatientEdited: patientID=", patientId, "s");
      DomainItemContainer container = this.activity.getPatient();
      // Runs only when the edited patient is the one currently held (IDs compared ignoring case);
      // its code is then searched again to refresh the shown data.
      if (container != null && container.hasPatient() && this.activity.getPatient().item.patient.id.equalsIgnoreCase(patientId)) {
         this.queryPatientData(this.activity.getPatient().patient.codeText);
      }

   }

   @Override
   public final void onImageSaved(Uri uri, UMSError error) {
      Logger2.verbose("s", String.format("onCropPictureTaken: error=%s", error));
      // A null uri or an error is ignored, so nothing is copied or uploaded. A picture that comes
      // while the service is unbound waits for onServiceBound.
      if (error == null && uri != null && this.activity.serviceHelper.service == null) {
         this.pendingPicture = uri;
      } else if (error == null && uri != null) {
         String sourcePath = uri.getPath();
         Logger2.verbose("s", "startPhotoUpload: path=" + sourcePath);
         // A fresh random UUID names each picture, so each retake gets its own file, e.g.
         // "<uuid>.jpg".
         this.pictureUuid = UUID.randomUUID().toString();
         this.pictureFileName = this.pictureUuid + ".jpg";

         try {
            // The cropped file is copied into the patient picture directory, then the copy is
            // passed to FileUtils.scanFile.
            String targetPath = FileUtils.createPhotoFileName(this.getContext(), this.getString(R.string.patient_picture_path), this.pictureFileName);
            FileUtils.copyFile(new File(sourcePath), new File(targetPath));
            FileUtils.scanFile(this.getContext(), targetPath);
         } catch (Exception e) {
            IDActivity activity = this.activity;
            String message = this.getString(2131952733);
            ToastUtils.showToast(activity, message);
            return;
         }

         // The path is built again from the same inputs, so it names the copy made above.
         String picturePath = FileUtils.createPhotoFileName(this.getContext(), this.getString(R.string.patient_picture_path), this.pictureFileName);
         String uuid = this.pictureUuid;
         // The dispatcher is given 21 and this fragment as the callback for the resource request.
         CommandDispatcher callback = new CommandDispatcher(21, this);
         // ResourceInfo carries the UUID in name, "jpg" in version and the local file path in
         // size.
         ResourceInfo info = new ResourceInfo(0);
         info.name = uuid;
         info.version = "jpg";
         info.size = picturePath;
         this.activity.serviceHelper.service.alarmFilterHolder.fetchResourceInfo(info, callback);
      }

   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // Called only for its effect on the patient picture directory; the returned value is not
      // used.
      FileUtils.getAppDirectory(this.getContext(), this.getString(R.string.patient_picture_path));
      String scanCode = this.lastScanCode;
      IDActivity activity = this.activity;
      PatientRecord currentPatient = activity.getPatient();
      CaptureMethod scanType = activity.getPatientCodeType();
      Logger2.debug("s", "onCreateView: lastScanCode=" + scanCode + ", current patient=" + currentPatient + ", scanType=" + scanType);
      View rootView = inflater.inflate(R.layout.fragment_identity_patient, container, false);
      PatientRecord patientRecord = this.activity.getPatient();
      // With no current patient the scanner is started; with one, its stored code is used instead
      // of scanning.
      if (patientRecord == null) {
         Logger2.verbose("s", "_handle_data_acquisition: SoftwareBarcode=" + AppPreferences.getInstance(this.getActivity()).isForceSoftwareBarcodeScan());
         // The prompt depends on whether the activity expects a barcode or a tag.
         String prompt = this.getString(this.activity.getPatientCodeType() == CaptureMethod.BARCODE ? R.string.scan_barcode_for_patient_msg : R.string.scan_tag_for_patient_msg);
         String barcodeFormats = AppPreferences.getInstance(this.getContext()).getDesiredBarcodeFormats();
         BarcodeScannerManager scannerManager = BarcodeScannerManager.getInstance(this.getContext());
         IDActivity owner = this.activity;
         // The scanner singleton keeps the activity only through a WeakReference and sends both
         // scan results and extra actions to this fragment.
         scannerManager.activityRef = new WeakReference<>(owner);
         BarcodeScannerManager scanner = BarcodeScannerManager.instance;
         scanner.listener = this;
         scanner.extraActionListener = this;
         scanner.requestCode = 2131493129;
         // The NFC schema falls back to a built-in default when the preference is unset.
         scanner.start_Scanner(this.activity.getPatientCodeType(), prompt, ((SharedPreferences)AppPreferences.getInstance(this.getActivity()).holder).getString("NfcSearchPatientSchema", "ascomums"), barcodeFormats);
      } else {
         this.lastScanCode = patientRecord.patient.codeText;
         // An empty code posts TaskRunner kind 0 to this thread's looper, so it runs after
         // onCreateView returns; a non-empty code takes the same resolve-or-search choice as
         // onServiceBound, with the source fixed to Barcode.
         if (this.lastScanCode.isEmpty()) {
            (new Handler(Looper.myLooper())).post(new TaskRunner(0, this));
         } else {
            Logger2.debug("s", "onCreateView: hasScanScript=" + this.hasScanScript());
            if (this.hasScanScript()) {
               this.resolvePatientCode(this.lastScanCode, IdSourceType.Barcode);
            } else if (this.queryPatientData(this.lastScanCode)) {
               this.lastScanCode = null;
            }
         }
      }

      this.contentView = rootView.findViewById(R.id.main_content);
      View confirmButton = rootView.findViewById(R.id.btn_confirm);
      View cancelButton = rootView.findViewById(R.id.btn_cancel);
      View takePhotoButton = rootView.findViewById(R.id.btn_take_photo);
      this.pictureView = (ImageView)rootView.findViewById(R.id.iv_picture);
      if (this.pictureView != null) {
         this.pictureView.setOnLongClickListener(new LongClickDispatcher(0, this));
      }

      if (confirmButton != null) {
         // Kinds 0, 1 and 2 map to confirm, cancel and take photo in IdentityClickListener; any
         // button missing from the layout is simply left unwired.
         confirmButton.setOnClickListener(new IdentityClickListener(this, 0));
      }

      if (cancelButton != null) {
         cancelButton.setOnClickListener(new IdentityClickListener(this, 1));
      }

      if (takePhotoButton != null) {
         takePhotoButton.setOnClickListener(new IdentityClickListener(this, 2));
      }

      return rootView;
   }

   /**
    * True when a barcode search script is set or the NFC search script preference is non-empty; a
    * missing NFC key reads as "".
    */
   public final boolean hasScanScript() {
      boolean hasBarcodeScript = AppPreferences.getInstance(this.getContext()).hasBarcodeSearchPatientScript();
      String nfcScript = ((SharedPreferences)AppPreferences.getInstance(this.getContext()).holder).getString("NfcSearchPatientScript", "");
      boolean hasNfcScript = nfcScript != null && !nfcScript.isEmpty();
      return hasBarcodeScript || hasNfcScript;
   }

   public final boolean queryPatientData(String code) {
      // Returns true only when a request was sent; a null or empty code or a null activity gives
      // false, and callers clear lastScanCode only on true.
      boolean sent = true;
      if (code != null && !code.isEmpty()) {
         IDActivity activity = this.activity;
         if (activity != null) {
            DGMService service = activity.serviceHelper.service;
            Logger2.verbose("DGMService", String.format(Locale.getDefault(), "doSearchPatient: code=%s, limit=%d", code, Integer.valueOf(1)));
            // fails fast when the Domain module is not loaded
            ((DomainModule)service.moduleRegistry.getModule("Domain")).getClass();
            PatientSearchMessage request = new PatientSearchMessage(code);
            // Only one match is asked for, starting at the first result, which matches
            // onFilteredList using only item 0.
            request.take = 1;
            request.skip = 0;
            service.sendMessageAsync(request.toXml());
         } else {
            Logger2.warn("s", "queryPatientData: activity is null!");
            sent = false;
         }

         Logger2.verbose("s", "queryPatientData: code=" + code + ", ret=" + sent);
         return sent;
      } else {
         Logger2.warn("s", "queryPatientData: WARN invalid or null ScanCode");
         return false;
      }
   }

   public final void resolvePatientCode(String data, IdSourceType idType) {
      Locale.getDefault();
      Logger2.verbose("s", "resolvePatientCode: data=" + data + ", idType=" + idType);
      if (this.activity != null) {
         if (data != null && !data.isEmpty()) {
            // The source is stored before the request goes out because onMessage reads it to
            // decide whether the resolved code is used.
            lastScanSource = idType;
            this.activity.serviceHelper.service.resolvePatientCode(idType.code, data);
         } else {
            Logger2.warn("s", "resolvePatientCode: WARN: tag data null or empty");
         }
      } else {
         Logger2.warn("s", "resolvePatientCode: WARN: activity is null!");
      }

   }

   @Override
   public final void onPictureTaken(Bitmap bitmap, UMSError error) {
      super.onPictureTaken(bitmap, error);
      Logger2.verbose("s", String.format("onPictureTaken: error=%s", error));
   }

   @Override
   public final void onPatientReceived(PatientRecord record, ErrorInfo error) {
      Logger2.verbose("s", String.format("onPatientReceived: error=%s, %s", error, record));
      PatientData patient;
      // An error shows its message and returns to the mode fragment without changing the current
      // patient.
      if (error != null) {
         IDActivity activity = this.activity;
         String message = error.formatMessage();
         ToastUtils.showToast(activity, message);
         this.activity.startModeFragment();
         return;
      }

      // A null record with no error still reaches setCurrentPatient; views are filled only when
      // there is a record and the fragment has a view.
      this.activity.setCurrentPatient(record);
      if (record != null && this.getView() != null) {
         TextView nameView = (TextView)this.getView().findViewById(R.id.primaryTextView);
         IDActivity activity = this.activity;
         patient = record.patient;
         TaskDispatcher formatter;
         // A patient formatter on the activity takes precedence over PatientData.getFullName.
         if (activity != null && (formatter = activity.patientFormat) != null) {
            nameView.setText(formatter.formatPatientFullName(patient));
         } else {
            nameView.setText(patient.getFullName());
         }

         int ageYears = patient.getAgeYears(this.getContext());
         String birthDate = patient.getFormattedBirthDate();
         String code = patient.codeText;
         SharedPreferences prefs = (SharedPreferences)AppPreferences.getInstance(this.getContext()).holder;
         String details = "";
         // PatientCodeSearchType equal to "1" switches the shown code from codeText to
         // codeObject.code.
         String searchType = prefs.getString("PatientCodeSearchType", "");
         if (searchType != null && !searchType.isEmpty() && ((SharedPreferences)AppPreferences.getInstance(this.getContext()).holder).getString("PatientCodeSearchType", "").equals("1")) {
            code = patient.codeObject.code;
         }

         // the birth date line is shown only when it has visible text
         int codePoint;
         for(int i = 0; i < birthDate.length(); i += Character.charCount(codePoint)) {
            codePoint = birthDate.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
               details = String.format("<b>" + this.getString(R.string.label_birthdate) + "</b> %1$s<br>", birthDate);
               break;
            }
         }

         // Age is shown next to the sex only for an age above zero. For example, a blank birth
         // date, age 0 and code "AB1" give "<sex><br><b>code label</b> AB1<br>".
         if (ageYears > 0) {
            String age = patient.formatAge(this.getContext());
            String sex = patient.getSexLabel(this.getContext());
            details += String.format("%1$s, %2$s<br>", age, sex);
         } else {
            details += String.format("%1$s<br>", patient.getSexLabel(this.getContext()));
         }

         int codeCodePoint;
         // The code line uses the same visible-text test as the birth date, so an all-space code
         // is left out.
         for(int i = 0; i < code.length(); i += Character.charCount(codeCodePoint)) {
            codeCodePoint = code.codePointAt(i);
            if (!Character.isWhitespace(codeCodePoint)) {
               StringBuilder builder = new StringBuilder();
               builder.append(details);
               builder.append(String.format("<b>" + this.getString(R.string.label_code) + "</b> %1$s<br>", code));
               details = builder.toString();
               break;
            }
         }

         // The text is HTML with bold labels and <br> breaks, so it is set through setHtmlText.
         ToastUtils.setHtmlText((TextView)this.getView().findViewById(R.id.secondaryTextView), details);
         // A flagged patient's picture file is named id_note, e.g. id "P1" and note "3" give
         // "P1_3". A local copy is shown directly; otherwise a download to that path is requested
         // with MultiTypeHandler 20 as the callback.
         if (patient.flagged) {
            if ((new File(FileUtils.createPhotoFileName(this.getContext(), this.getString(R.string.patient_picture_path), patient.id + "_" + patient.note))).exists()) {
               this.pictureView.setImageURI(Uri.parse(FileUtils.createPhotoFileName(this.getContext(), this.getString(R.string.patient_picture_path), patient.id + "_" + patient.note)));
            } else {
               String patientId = patient.id;
               String picturePath = FileUtils.createPhotoFileName(this.getContext(), this.getString(R.string.patient_picture_path), patient.id + "_" + patient.note);
               MultiTypeHandler handler = new MultiTypeHandler(20, this);
               ResourceInfo info = new ResourceInfo(0);
               info.name = patientId;
               info.version = "jpg";
               info.size = picturePath;
               info.md5 = "PATIENTPICTURE";
               this.activity.serviceHelper.service.alarmFilterHolder.downloadFileResource(info, handler);
            }
         } else {
            this.pictureView.setImageResource(R.drawable.ic_person_64);
         }
      }

      // 8 is View.GONE, so the content area is hidden after every non-error result, with or
      // without a record.
      this.contentView.setVisibility(8);
   }

   @Override
   public final void onResume() {
      super.onResume();
      IDActivity activity = this.activity;
      if (activity != null) {
         // Detaching and attaching flows get a status title, and any other flow gets the
         // source-selection title.
         AttachState flow = activity.getFlow();
         if (flow == AttachState.DETACHING) {
            activity.setActionBarTitle(String.format(this.getString(R.string.ftitle_identity_source_status), this.getString(R.string.ftitle_identity_src_unattaching)));
         } else if (flow == AttachState.ATTACHING) {
            activity.setActionBarTitle(String.format(this.getString(R.string.ftitle_identity_source_status), this.getString(R.string.ftitle_identity_src_attaching)));
         } else {
            activity.setActionBarTitle(this.getString(R.string.ftitle_identity_select_source));
         }
      }

   }

   @Override
   public final void onScanResult(int source, String data, String extra) {
      super.onScanResult(source, data, extra);
      Logger2.verbose("s", String.format("onScanResult: src=%d, data=%s", source, data));
      // This method only shows the content area and stores the raw code and its source; nothing
      // here sends a request.
      this.contentView.setVisibility(View.VISIBLE);
      this.lastScanCode = data;
      IdSourceType sourceType;
      // Source 0 maps to Barcode, 1 to NFC and any other value to UNKNOWN, which later makes
      // onMessage ignore a resolved code.
      if (source != 0) {
         if (source != 1) {
            Locale locale = Locale.getDefault();
            Integer boxedSource = source;
            Logger2.warn("a", String.format(locale, "get: WARN: Unhandled SCAN_SOURCE '%d' !", boxedSource));
            sourceType = IdSourceType.UNKNOWN;
         } else {
            sourceType = IdSourceType.NFC;
         }
      } else {
         sourceType = IdSourceType.Barcode;
      }

      lastScanSource = sourceType;
   }

   @Override
   public final void onScanCanceled() {
      super.onScanCanceled();
      IDActivity current = this.activity;
      Logger2.verbose("s", "onScanCanceled: flow=" + String.valueOf(current != null ? current.getFlow() : null));
      this.contentView.setVisibility(8);
      // The code is dropped so onServiceBound does not retry it.
      this.lastScanCode = null;
      IDActivity activity = this.activity;
      ScanMode mode;
      // In SINGLE scan mode a cancel leaves the screen: Back when the activity has an origin
      // fragment, otherwise the activity finishes.
      if (activity != null) {
         mode = activity.getScanMode();
         ScanMode single = ScanMode.SINGLE;
         if (mode == single) {
            activity = this.activity;
            if (activity.originFragment != null) {
               activity.getOnBackPressedDispatcher().onBackPressed();
            } else {
               activity.finish();
            }

            return;
         }
      }

      // In other modes the activity returns to the mode fragment; with no activity the content is
      // shown again.
      activity = this.activity;
      if (activity != null) {
         activity.startModeFragment();
      } else {
         this.contentView.setVisibility(View.VISIBLE);
      }

   }
}
