package app.fennera.support;

/**
 * Socket factory using the "TLS" protocol.
 */
public class CompatibleTlsSocketFactory extends TlsSocketFactory
{

    /**
     * Create the socket factory.
     * @param restricted Passed to the base socket factory.
     */
    public CompatibleTlsSocketFactory(boolean restricted)
    {
        // restricted is only forwarded; this subclass changes just the protocol and the
        // preferred cipher suites.
        super(restricted);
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
