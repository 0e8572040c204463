/*
 * Fills a CryptoConfig from native getters of the library dgmnativelib, which is loaded once when
 * the class initialises. The descriptor uses a DGMNativeCryptoAlgo as its algorithm and is
 * returned already marked enabled.
 */
package com.dorsaza.app.digistatmobile.crypto;

import app.motion.MotionUtils;

import cryptoconfig.CryptoConfig;

public class DGMNativeCryptoDescFactory extends MotionUtils {

    private native String getCipher();

    private native String getPassword();
    private native byte[] getSalt();
    private native byte[] getKey();
    private native byte[] getIV();
    private native int getIterations();
    private native int getKeySize();
    private native String getSecretKeyType();
    private native String getKeyFactoryInstance();

    static {
        // Loading in the static initialiser binds the native methods before any instance calls
        // them; if the library is missing, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("dgmnativelib");
    }

    public DGMNativeCryptoDescFactory(int mode) {
        // The mode is passed to MotionUtils unchanged.
        super(mode);
    }

    @Override
    public final CryptoConfig createDescriptor() {
        CryptoConfig description = new CryptoConfig();

        description.algorithm = null;
        description.algorithm = new DGMNativeCryptoAlgo();

        description.iterations = getIterations();

        description.keySize = getKeySize();
        description.cipher = getCipher();
        description.secretKeyType = getSecretKeyType();
        description.keyFactoryInstance = getKeyFactoryInstance();
        description.password = getPassword();
        description.salt = getSalt();
        description.iv = getIV();
        getKey();

        description.enabled = true;

        return description;
    }
}
