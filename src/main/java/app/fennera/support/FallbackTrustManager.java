package app.fennera.support;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * TrustManager implementation which is given two TrustManagers; a primary and a secondary. Any API or certificate
 * checks are performed against the primary, but if it fails, these are then attempted against the secondary TrustManager.
 *
 * A trust failure in this class is only thrown if it also fails against the secondary TrustManager.
 */
public class FallbackTrustManager implements X509TrustManager
{
    private X509TrustManager primary = null;
    private X509TrustManager secondary = null;

    private boolean logFailures = false;

    /**
     * Create a Fallback Trust manager.
     * @param primary Primary certificate manager
     * @param secondary Fallback certificate manager.
     */
    public FallbackTrustManager(X509TrustManager primary, X509TrustManager secondary)
    {
        // Neither manager may be null, because every method calls both without a check.
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * checkClientTrusted() is called by the API to check client authentication against the primary TrustManager.
     *
     * If this fails, it is then attempted against the secondary.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        try
        {
            primary.checkClientTrusted(chain, authType);
        }

        catch (CertificateException e)
        {
            // Any exception from the secondary propagates unchanged and becomes the failure the
            // caller sees.
            secondary.checkClientTrusted(chain, authType);
        }
    }

    /**
     * checkServerTrusted() is called by the API to check certificates against the primary TrustManager.
     * If this fails, it is then attempted against the secondary TrustManager.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        try
        {
            primary.checkServerTrusted(chain, authType);
        }

        catch (CertificateException e)
        {
            try
            {
                secondary.checkServerTrusted(chain, authType);
            }

            catch (CertificateException e2)
            {
                // The exception logged is the primary's failure, while the one thrown is the
                // secondary's.
                if (logFailures)
                {
                    Logger.logException(e);
                }

                throw e2;
            }
        }
    }

    /**
     * getAcceptedIssuers() returns all accepted server certificates from both the Primary and Secondary TrustManager implementations.
     * This array is merged into one.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // The issuers of both managers are returned together in one array.
        return ArrayUtils.concat(primary.getAcceptedIssuers(), secondary.getAcceptedIssuers());
    }
}
