package identity.ui;

import android.net.Uri;

import app.dispatch.CommandDispatcher;
import app.ui.util2.FileUtils;
import com.dorsaza.app.digistatmobile.R;

/**
 * Runs posted work on the fragment held as the dispatcher's messageReceiver. Kind 0 loads the
 * saved picture file and any other kind shows the default person icon.
 */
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
         // The update is skipped when the fragment has no activity or no picture view, because a
         // posted runnable may run after the view is gone.
         if (((PatientIdentityFragment)dispatcher.messageReceiver).activity != null && ((PatientIdentityFragment)dispatcher.messageReceiver).pictureView != null) {
            ((PatientIdentityFragment)dispatcher.messageReceiver).pictureView.setImageURI(Uri.parse(FileUtils.createPhotoFileName(((PatientIdentityFragment)dispatcher.messageReceiver).getContext(), ((PatientIdentityFragment)dispatcher.messageReceiver).getString(R.string.patient_picture_path), ((PatientIdentityFragment)dispatcher.messageReceiver).pictureFileName)));
            return;
         }
         break;
      default:
         CommandDispatcher fallbackDispatcher = this.task;
         if (((PatientIdentityFragment)fallbackDispatcher.messageReceiver).activity != null && ((PatientIdentityFragment)fallbackDispatcher.messageReceiver).pictureView != null) {
            ((PatientIdentityFragment)fallbackDispatcher.messageReceiver).pictureView.setImageResource(R.drawable.ic_person_64);
            return;
         }
      }

   }
}
