/*
 * SSLSocketFactory that builds its own SSLContext from a protocol named by the subclass and the
 * trust manager from TlsConfig, optionally wrapped in PinningTrustManager. It hands socket
 * creation to that context's factory. configureSocket then sets each created socket to the
 * subclass's preferred cipher suites that the platform supports, in preferred order, and to the
 * protocols from TlsConfig.
 */
package app.fennera.support;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class TlsSocketFactory extends SSLSocketFactory {

	/**
	 * Stays null if building the context throws, because the constructor only logs the error.
	 */
	private SSLSocketFactory delegate = null;
	
	
	/*
	 * CTOR
	 */
	
	public TlsSocketFactory(boolean restricted) {
		
		try {
			// getProtocol is called from this constructor before subclass field initialisers run,
			// so a subclass implementation must not depend on its own instance fields.
			SSLContext ctx = this.createContext(restricted);
			
			this.delegate = ctx.getSocketFactory();
		}
		catch (Throwable e) {
			Logger.logException(e);
		}
	}
	
	/*
	 * ABSTRACT METHODS
	 */
	
	public abstract String getProtocol();
	public abstract String[] getPreferredCipherSuites();

	
	/*
	 * HELPERS
	 */

	private SSLContext createContext(boolean restricted) throws
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		
		X509TrustManager tm = TlsConfig.getInstance().getTrustManager();
		
		if (restricted) {
			tm = new PinningTrustManager(tm);
		}
		
		Logger.logDebug("Init RTM=" + restricted);
		TrustManager managers[] = new TrustManager[] { tm };
		
		SSLContext ctx = SSLContext.getInstance(this.getProtocol());
		ctx.init(null, managers, new SecureRandom());
		return ctx;
	}
	
	public void configureSocket(SSLSocket s) throws SocketException {
		
		s.setEnabledCipherSuites(this.getDefaultCipherSuites());
		// false leaves Nagle's algorithm on, so small writes may be batched.
		s.setTcpNoDelay(false);
		
		String protocols[] = TlsConfig.getProtocols(false);
		
		s.setEnabledProtocols(protocols);
	}
	
	
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException {
		
		// Layers TLS over the existing socket s, and the returned socket replaces the parameter.
		s = this.delegate.createSocket(s, host, port, autoClose);
		this.configureSocket((SSLSocket) s);
		
		return s;
	}
	
	
	@Override
	public String[] getDefaultCipherSuites() {
		
		// Filter unsupported suites, preserving order.
				
		ArrayList<String> preferredSuites = StringList.listOfAll(this.getPreferredCipherSuites());
		ArrayList<String> availableSuites = StringList.listOfAll(this.delegate.getSupportedCipherSuites());
		
		StringList list = new StringList();
		
		// Iterates the preferred list to keep its order. For example, preferred [A, B, C] and
		// supported [C, A] give [A, C].
		for (int i = 0; i < preferredSuites.size(); ++i) {
			
			String suite = preferredSuites.get(i);
			
			if (availableSuites.contains(suite)) {
				list.add(suite);
			}
		}

		return list.toStringArray();
	}

	/**
	 * Reports only the filtered list, matching the suites configureSocket enables.
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		return this.getDefaultCipherSuites();
	}
	
	
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		
		Socket s = this.delegate.createSocket(host, port);
		this.configureSocket((SSLSocket) s);

		return s;
	}

	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
			
		Socket s = this.delegate.createSocket(host, port);
		this.configureSocket((SSLSocket) s);

		return s;
	}

		
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException {
		
		Socket s = this.delegate.createSocket(host, port, localHost, localPort);
		this.configureSocket((SSLSocket) s);

		return s;
	}

	
	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		
		Socket s = this.delegate.createSocket(address, port, localAddress,
				localPort);
		this.configureSocket((SSLSocket) s);

		return s;
	}
}
