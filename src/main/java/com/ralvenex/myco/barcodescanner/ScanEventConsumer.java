/*
 * Runs one of three actions chosen by opcode when given a value. Opcode 0 passes a UUID to the
 * target ScanListener's onScanStart, and opcode 1 passes it to onScanStop. Any other opcode
 * appends a String label to a target StringBuilder through ScanSettings.
 */
package com.ralvenex.myco.barcodescanner;

import java.util.UUID;
import java.util.function.Consumer;

public final class ScanEventConsumer implements Consumer {
    public final int opcode;
    public final Object target;

    public ScanEventConsumer(int i, Object obj) {
        this.opcode = i;
        this.target = obj;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.opcode) {
            case 0:
                ((ScanListener) this.target).onScanStart((UUID) obj);
                return;
            case 1:
                ((ScanListener) this.target).onScanStop((UUID) obj);
                return;
            default:
                ScanSettings.appendLabel((StringBuilder) this.target, (String) obj);
                return;
        }
    }
}
