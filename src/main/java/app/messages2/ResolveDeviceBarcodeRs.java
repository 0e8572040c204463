package app.messages2;

import xml.CommandResponse;

/**
 * Server answer ResolveDeviceBarcode_RS: the device code a scanned barcode stands for.
 */
public final class ResolveDeviceBarcodeRs extends CommandResponse {
    public String deviceCode;

    public final void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
}
