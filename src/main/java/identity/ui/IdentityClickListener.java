/*
 * Turns clicks on the patient identity screen into actions on the given fragment and its
 * IDActivity. Confirming reads the picture UUID and file name that the fragment's image handling
 * stored. When both are set, it sends a save-picture request through the module's service and
 * leaves confirmation to the fragment's onPatientPictureSaved. Otherwise it confirms the identity
 * at once. Taking a photo first checks an operation permission, then opens a square, oval-cropped
 * image picker.
 */
package identity.ui;

import android.view.View;

import app.archive.Logger2;
import app.modules2.ModuleBase;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.ui.cropper.CropImage;
import com.dorsaza.commonlib.ui.cropper.CropImageView;
import helpers.ToastUtils;

/**
 * Click handler of the patient identity screen: kind 0 confirms the picture,
 * kind 1 cancels, any other kind starts taking a new picture.
 */
public final class IdentityClickListener implements View.OnClickListener {
   /**
    * Selects the branch in onClick; PatientIdentityFragment gives 0, 1 and 2 to its confirm,
    * cancel and take-photo buttons.
    */
   public final int kind;
   public final PatientIdentityFragment fragment;

   public IdentityClickListener(PatientIdentityFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      PatientIdentityFragment target;
      switch(this.kind) {
      case 0:
         target = this.fragment;
         Logger2.verbose("s", "onClick: objConfirmButtonView");
         // Both fields start as empty strings, are filled in the fragment's onImageSaved and are
         // emptied in onPatientPictureSaved, so a non-empty pair means a picture still has to be
         // saved on the server.
         if (target.pictureFileName != null && !target.pictureFileName.isEmpty() && target.pictureUuid != null && !target.pictureUuid.isEmpty()) {
            IDActivity activity = target.activity;
            ModuleBase module = activity.getModule();
            String patientId = activity.getPatient().patient.id;
            // The patient ID and file name are joined straight into the SavePicture body, while
            // the envelope's three %s slots take the source module, destination module and
            // command.
            String fileName = target.pictureFileName;
            ((DGMService)module.serviceHolder.holder).sendMessageAsync(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>" + "<SavePicture>\n<PatientID>" + patientId + "</PatientID><FileName>" + fileName + "</FileName></SavePicture>" + "</Body></MobileMessage>", "IDENTITY", "IdentityManager", "SavePatientPicture_RQ"));
            // Returning skips the immediate confirmation below, so the identity is confirmed only
            // after the save result comes back.
            return;
         }

         // No picture is waiting, so the identity is confirmed directly; with a null activity the
         // click does nothing.
         IDActivity owner = target.activity;
         if (owner != null) {
            owner.onPatientIdentityConfirm(true);
            return;
         }
         break;
      case 1:
         target = this.fragment;
         Logger2.verbose("s", "onClick: objCancelButtonView");
         if (target.activity != null) {
            // Cancel goes through the back dispatcher, so it behaves like the system Back button
            // and runs any registered back callbacks.
            target.activity.getOnBackPressedDispatcher().onBackPressed();
            return;
         }
         break;
      default:
         target = this.fragment;
         // Without the permission, only a toast is shown and no picker opens.
         if (target.activity.isOperationAllowed("CHANGE_PATIENT_PICTURE")) {
            Logger2.debug("s", "TakePictureButtonView: onClick");
            // The file provider authority is a static field on CropImage, so it is set before each
            // start.
            CropImage.mstrFileProvider = "com.dorsaza.app.digistatmobile.provider.DGMFileProvider";
            // The picker asks for a 1:1 aspect ratio, an oval crop and a 400 by 400 result, and is
            // started from the fragment's host activity, so the crop result comes back through
            // that activity.
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setActivityTitle("Identity").setAspectRatio(1, 1).setCropShape(CropImageView.CropShape.OVAL).setCropMenuCropButtonTitle("Done").setRequestedSize(400, 400).setCropMenuCropButtonIcon(R.drawable.ic_select_file_24).start(target.getActivity());
         } else {
            Logger2.warn("s", "TakePictureButtonView: WARN: CHANGE_PATIENT_PICTURE now allowed");
            IDActivity activity = target.activity;
            String message = target.getString(R.string.message_changep_picture_not_allowed);
            ToastUtils.showToast(activity, message);
         }
      }

   }
}
