/*
 * Takes the device's serial number from the list of telephony identifiers and runs a follow-up
 * action only when the number was found. The number is stored in SerialHolder and, if a Logger2
 * instance exists, copied into Logger2 as well.
 */
package app.quareria.service;

import app.archive.Logger2;

import com.ralvenex.myco.telephony.TelephonyIdentifier;
import com.ralvenex.myco.telephony.TelephonyIdentifiers;

import java.util.Iterator;
import java.util.List;

public final class SerialNumberCallback implements TelephonyIdentifiers.Callback {

    public final Runnable onSuccess;

    public SerialNumberCallback(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    @Override
    public void onGetTelephonyIdentifiersSuccessful(List list) {

        Iterator iter = list.iterator();
        boolean brk = false;
        // Stops at the first matching identifier, so any later identifiers of the same type are
        // ignored.
        while (iter.hasNext() && ! brk) {

            TelephonyIdentifier id = (TelephonyIdentifier)iter.next();
            // type 6: serial number
            if (id.getTelephonyType() == 6) {
                SerialHolder.serialNumber = id.getIdentifier();
                if (Logger2.instance != null) {
                    Logger2.serialNumber = SerialHolder.serialNumber;
                }
                Logger2.info("f", "Loaded Myco3 serial number: " + SerialHolder.serialNumber);
                brk = true;
            }
        }

        // When no identifier matches, only an error is logged and onSuccess is not run, which
        // matches the failure callback.
        if (! brk) {
            Logger2.error("f", "Error: serial number not returned by TelephonyIdentifiers!");
            return;
        }

        onSuccess.run();
    }

    @Override
    public void onGetTelephonyIdentifiersFailed() {
        Logger2.error("f", "Error retrieving Myco3 serial number!");
    }
}
