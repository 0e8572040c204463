/*
 * Sets the picture on a PatientIdentityFragment, read from the target of the CommandDispatcher it
 * was given. Kind 0 loads the file named by pictureFileName from the patient picture directory,
 * and any other kind shows the default person icon. Either branch does nothing when the fragment
 * has no activity or no picture view.
 */
package identity.ui;

import android.net.Uri;

import app.dispatch.CommandDispatcher;
import app.ui.util2.FileUtils;
import com.dorsaza.app.digistatmobile.R;

public final class PhotoSetterRunnable implements Runnable {
   public final int kind;
   public final CommandDispatcher task;

   public PhotoSetterRunnable(CommandDispatcher task, int kind) {
      this.kind = kind;
      this.task = task;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         CommandDispatcher dispatcher = this.task;
         // The path is built the same way onImageSaved built its copy, so it points at the picture
         // just copied.
         if (((PatientIdentityFragment)dispatcher.target).activity != null && ((PatientIdentityFragment)dispatcher.target).pictureView != null) {
            ((PatientIdentityFragment)dispatcher.target).pictureView.setImageURI(Uri.parse(FileUtils.createPhotoFileName(((PatientIdentityFragment)dispatcher.target).getContext(), ((PatientIdentityFragment)dispatcher.target).getString(R.string.patient_picture_path), ((PatientIdentityFragment)dispatcher.target).pictureFileName)));
            return;
         }
         break;
      default:
         CommandDispatcher fallbackDispatcher = this.task;
         if (((PatientIdentityFragment)fallbackDispatcher.target).activity != null && ((PatientIdentityFragment)fallbackDispatcher.target).pictureView != null) {
            ((PatientIdentityFragment)fallbackDispatcher.target).pictureView.setImageResource(R.drawable.ic_person_64);
            return;
         }
      }

   }
}
