package app.fennera.support;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides a Trust Manager that uses certificates contained in a supplied KeyStore.
 */
public class KeyStoreTrustManager extends TlsConfig {

  private KeyStore keyStore = null;

  /**
   * Constructor. Loads the certificates from the input stream.
   *
   * @param stream the stream containing the bks encoded keystore with its certificates.
   * @param password the guard phrase for the key store.
   */
  public KeyStoreTrustManager(InputStream stream, String password) {
    // Load failures are only logged, so keyStore may be left null or not loaded.
    try {
      keyStore = KeyStore.getInstance("bks");
      keyStore.load(stream, password.toCharArray());
      stream.close();
    } catch (Throwable thr) {
      Logger.logException(thr);
    }
  }

  private X509TrustManager getDefaultTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore makes the factory use the platform's system trust anchors.
    tmf.init((KeyStore)null);
    return (X509TrustManager) tmf.getTrustManagers()[0];
  }

  private X509TrustManager getKeyStoreTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
      tmf.init(keyStore);
      return (X509TrustManager) tmf.getTrustManagers()[0];
  }

  @Override
  public X509TrustManager getTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
    // The keystore-backed manager is passed first and the system default second; both are built
    // anew on each call.
    return new FallbackTrustManager(getKeyStoreTrustManager(), getDefaultTrustManager());
  }
}
