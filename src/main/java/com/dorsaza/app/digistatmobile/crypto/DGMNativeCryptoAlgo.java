package com.dorsaza.app.digistatmobile.crypto;

/**
 * The native cipher of the "dgmnativelib" library that encrypts and decrypts the socket messages.
 */
public final class DGMNativeCryptoAlgo {

    static {
        System.loadLibrary("dgmnativelib");
    }

    public native byte[] EncodeFIPS(byte[] data);

    public native byte[] DecodeFIPS(byte[] data);
}
