package app.fennera.support;

/**
 * Socket factory using the "TLS" protocol.
 */
public class TlsSocketFactory2 extends TlsSocketFactory
{

    /**
     * Create the socket factory.
     * @param initTrustManager Passed to the base socket factory.
     */
    public TlsSocketFactory2(boolean initTrustManager)
    {
        // initTrustManager is only forwarded; this subclass changes just the protocol and the
        // preferred cipher suites.
        super(initTrustManager);
    }

    @Override
    public String getProtocol()
    {
        return "TLS";
    }

    @Override
    public String[] getPreferredCipherSuites()
    {
        return TlsConfig.getCipherSuites(true, true, false);
    }
}
