package cryptoconfig;

import com.dorsaza.app.digistatmobile.crypto.DGMNativeCryptoAlgo;

/**
 * How values are encrypted: with the native algorithm when enabled, otherwise with a cipher whose
 * key is derived from the password and salt.
 */
public final class CryptoConfig {
    /** The native algorithm; used instead of the cipher while enabled is set. */
    public DGMNativeCryptoAlgo algorithm;
    public boolean enabled;
    /** Cipher transformation, such as "AES/CBC/PKCS5Padding". */
    public String cipher;
    public String secretKeyType;
    public String keyFactoryInstance;
    public String password;
    public byte[] salt;
    public byte[] iv;
    public int iterations;
    /** Key size in bits. */
    public int keySize;
}
