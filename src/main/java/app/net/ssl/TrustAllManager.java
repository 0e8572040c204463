/*
 * Passes every X509 trust decision to the platform's default trust manager, which is looked up
 * again from the default TrustManagerFactory on each call. Failed checks reach the caller as their
 * original checked exception through sneakyThrow. If the lookup fails, the two checks throw that
 * exception, while getAcceptedIssuers returns an empty array instead.
 */
package app.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {

  @Override
  public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    try {
      platformTrustManager().checkClientTrusted(chain, authType);
    } catch (GeneralSecurityException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public final void checkServerTrusted(X509Certificate[] chain, String authType) {
    try {
      platformTrustManager().checkServerTrusted(chain, authType);
    } catch (GeneralSecurityException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public final X509Certificate[] getAcceptedIssuers() {
    try {
      return platformTrustManager().getAcceptedIssuers();
    } catch (GeneralSecurityException e) {
      return NO_CERTIFICATES;
    }
  }

  /**
   * Initialising with a null KeyStore loads the platform's default CA store; the first
   * X509TrustManager the factory offers is used, and KeyStoreException is thrown if there is none.
   */
  private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);
    for (TrustManager manager : factory.getTrustManagers()) {
      if (manager instanceof X509TrustManager) {
        return (X509TrustManager) manager;
      }
    }
    throw new KeyStoreException("No X509TrustManager available");
  }

  // Rethrows any throwable, checked or not, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Shared empty array returned by getAcceptedIssuers when the platform manager cannot be
   * obtained.
   */
  public static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];

}
