/*
 * Wraps another X509TrustManager and adds certificate pinning to server checks. The delegate first
 * validates the chain as usual. At least one certificate in the chain must then have a SHA-1
 * thumbprint that TlsConfig lists for its subject common name, or the check throws. Client checks
 * and accepted issuers go straight to the delegate.
 */
package app.fennera.support;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;

public class PinningTrustManager implements X509TrustManager {

  private X509TrustManager delegate = null;

  public PinningTrustManager(X509TrustManager manager) {
    delegate = manager;
  }

  /**
   * Hashes the full DER encoding of the certificate and returns it as hex; any failure, including
   * a missing algorithm, is rethrown as CertificateException.
   */
  public static String getThumbprint(X509Certificate certificate) throws CertificateException {
    try {
      byte[] certificateBytes = certificate.getEncoded();
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
      messageDigest.update(certificateBytes);
      byte[] digest = messageDigest.digest();
      return StringUtils.toHex(digest);
    } catch (Throwable e) {
      throw new CertificateException(e);
    }
  }

  public String getCommonName(X509Certificate certificate) {
    // Reads the RFC 1779 subject string, splits it on commas and returns the first CN= value
    // without the prefix; a subject without a CN gives an empty string.
    String subject = certificate.getSubjectX500Principal().getName("RFC1779");
    ArrayList<String> split = StringUtils.splitToList(subject, ",");
    int size = split.size();
    for (int i = 0; i < size; i++) {
      String item = split.get(i).trim();
      if (item.startsWith("CN=")) {
        return item.substring(3);
      }
    }
    return "";
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    delegate.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    // Runs before pin matching, so a chain that the delegate rejects throws here and is never
    // checked against pins.
    delegate.checkServerTrusted(chain, authType);
    boolean foundKnown = false;
    for (X509Certificate certificate : chain) {
      String commonName = getCommonName(certificate);
      String thumbprint = getThumbprint(certificate);
      if (TlsConfig.getCertificatesFor(commonName).contains(thumbprint)) {
        foundKnown = true;
        break;
      }
    }
    if (!foundKnown) {
      throw new CertificateException("No valid certificate thumbprint found");
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return delegate.getAcceptedIssuers();
  }
}
