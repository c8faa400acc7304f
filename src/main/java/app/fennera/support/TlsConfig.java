/*
 * Supplies static TLS settings: a lazily built map from server common name to accepted certificate
 * fingerprints, an ordered cipher suite list and a protocol list. It also holds a settable
 * singleton whose subclass provides the trust manager. getCipherSuites adds suites in preference
 * order according to its flags and useGcmSuites. It then filters them by AES key limit, platform
 * level and GCM support. The fingerprint map and the AES check each run once and are cached in
 * static fields behind AtomicBoolean flags.
 */
package app.fennera.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.X509TrustManager;

public abstract class TlsConfig {
	
	/**
	 * Null until setInstance is called; getInstance just returns it.
	 */
	private static TlsConfig instance;
	private static final AtomicBoolean serverMapLoaded;
	/**
	 * Filled once by getCertificatesFor. Each value is the HashSet that callers receive directly,
	 * so changing a returned set changes the map.
	 */
	private static final ConcurrentHashMap<String, HashSet<String>> serverCertificates;
	private static final AtomicBoolean aesKeyChecked;
	/**
	 * Meaningful only once aesKeyChecked is true; it stays false if the check failed.
	 */
	private static boolean unlimitedAes;
	/**
	 * Read on each getCipherSuites call. When it is false, the two RSA GCM suites are still added;
	 * only the two ECDSA GCM suites are left out.
	 */
	public static boolean useGcmSuites = true;
	
	/**
	 * Appends to the existing set for a name, so a name listed several times collects all its
	 * fingerprints, and a repeated fingerprint is kept once.
	 */
	private static void addCertificate(HashMap<String, HashSet<String>> serverCertificates, String serverCommonName, String certificateFingerprint) {
        HashSet<String> certificates = serverCertificates.get(serverCommonName);
        if(certificates == null) {
            certificates = new HashSet<String>();
            serverCertificates.put(serverCommonName, certificates);
        }

        certificates.add(certificateFingerprint);
    }
	
	/**
	 * Returns null for a name not in the map. The first two callers can both pass the flag check
	 * and build the map; both add the same entries, so callers get the same sets either way.
	 */
	public static HashSet<String> getCertificatesFor(String serverCommonName) {
		if (!serverMapLoaded.get()) {
			HashMap<String, HashSet<String>> certificateMap = new HashMap<String, HashSet<String>>();
			addCertificate(certificateMap, "TPP Development Server",
					"C2E659DFFE3A5A00ED9DEA9B714A28562A9AA9CA");
			addCertificate(certificateMap,
					"CN TPP Development Server (EAS temp)", "X");
			addCertificate(certificateMap,
					"systmonlinecaliban.phoenix.local",
					"D87D7B5FCE0E6D126E7F40131EE87912F2486397");
			addCertificate(certificateMap, "fennera2.tpp-uk.com",
					"3F2B8BC804E69336ED91F60CC4785FD16552C5FB");
			addCertificate(certificateMap, "fennera2.tpp-uk.com",
					"F1F2AF5022BB1B76CF5B4927885552560F90EF16");
			addCertificate(certificateMap, "fennera2.tpp-uk.com",
					"0CE22648F2A0587D4E89CF5BEFE0533E786AD752");
			addCertificate(certificateMap, "fennera2.tpp-uk.com",
					"5BE4DA33111DC0599E2E0747CE26D813E258AC83");
			addCertificate(certificateMap, "fennera2.tpp-uk.com",
					"BD301CCFFE045DD6C0CC2ECB3025C5B644FFC7E2");
			addCertificate(certificateMap, "fennera.tpp-uk.com",
					"FF8046C5147EFE6C396F4E8499830A0AF4C0E294");
			addCertificate(certificateMap, "fennera.tpp-uk.com",
					"455262D05B2FE7FAD20BCCDE3CA6C2B15346D638");
			addCertificate(certificateMap, "fennera.tpp-uk.com",
					"D2253E3B3DD9297C795B091B361081591992FE68");
			addCertificate(certificateMap, "fennera.tpp-uk.com",
					"5B6A79C8200E9011C4A9B228DFDB6E35E22C572B");
			addCertificate(certificateMap, "ve-chn.phoenix.local",
					"F922103CBAB1FC182B14B564CFF3C7E9C07BE4FF");
			addCertificate(certificateMap, "www.systmoneukdemo2.tpp-uk.com",
					"674F2DE29BC0613C38979C21BA0FCE22BBA934D2");
			addCertificate(certificateMap, "www.fennera.cn",
					"9648C8FF1C3E97393B510DC4D49AF889D7485B8E");
			addCertificate(certificateMap, "www.fennera.cn",
					"7D9056EF1F035CE93E8B557F6A9B3C90D851E9E2");
			addCertificate(certificateMap, "www.healthbank.tpp-uk.com",
					"41E28922AC7C96E35646327E7E2D0E2E445E9FAA");
			addCertificate(certificateMap, "devliv3.phoenix.local",
					"D3D42F77B780AE9995E6D5CE8948503DE2DDD995");
			addCertificate(certificateMap, "ve-qat.phoenix.local",
					"ADD9D6DD67FC70F24316F4F84D1E2FFBA5A96141");
			addCertificate(certificateMap, "demo.fennera.cn",
					"A5EF8F0C8A5EA7EE16BFBBC3A0D9915291F4C41C");
			addCertificate(certificateMap, "systmonlinedemo.tpp.qa",
					"C5C3F70B65859FED03D13825F5007AB3D5A0F853");
			addCertificate(certificateMap, "fennera.tpp.qa",
					"B87921872B757795BD0BF002BDB2199081F81E49");
			addCertificate(certificateMap,
					"VE-MYSSYSTMONLINE.phoenix.local",
					"ACB97CC164ACE7DC4B81D0F783A489E4CC712933");
			addCertificate(certificateMap, "fennera3.tpp-uk.com",
					"16E368BA68892C63239510039AD10CF63A62ABA2");
			addCertificate(certificateMap, "fennera3.tpp-uk.com",
					"5C01BC61C73CF8962AD20A8EC3ACB4FF4FD31656");
			addCertificate(certificateMap, "systmonebhs1.tpp-uk.com",
					"2A1390ABF0DAFD14E28D73BA93AF89794E9E8CFA");
			addCertificate(certificateMap, "ksademo.fennera.com",
					"E2CC1D24E1816BC1CD60DBFA7453C3A504ADA611");
			addCertificate(certificateMap, "ksa.fennera.com",
					"FBE2EEC1267076F657F061A12E352D299125B444");
			addCertificate(certificateMap, "demo.fennera.cn",
					"DEC78DF357463A862B03BD994F1FCA63D2BD43DC");
			addCertificate(certificateMap, "demo.tpp-uk.com",
					"03EA59B3AEE0FC9E9ABBCC0E76C571E1DD6BAB49");
			addCertificate(certificateMap, "uk.tpp-uk.com",
					"C510B24D67C3330B7B8005F0F55AD0DA97DC9D2E");
			addCertificate(certificateMap, "ksa.fennera.com",
					"EADE74A229AA1D81EB4A57A4CE8D1FA5AE405EDA");
			addCertificate(certificateMap, "ksademo.fennera.com",
					"853BC522FC37CB78FA63E6334FD47820C3474713");
			addCertificate(certificateMap, "systmonebhs1.tpp-uk.com",
					"798CA4805BB7B44456D883CEE0576580575ACF87");
			addCertificate(certificateMap, "fennera.tpp-uk.com",
					"4D3675BC69A091D953D76602701A1FAD76AFF550");
			addCertificate(certificateMap, "fennera.tpp.qa",
					"50BFC74809BE4EB1CDDA06D9A1DADE562086C269");
			addCertificate(certificateMap, "fennera2.tpp-uk.com",
					"97E224789F0A86A981DECA32E5BD460D57274463");
			addCertificate(certificateMap, "systmonlinedemo.tpp.qa",
					"C8E4F69F78CCE612CEBAC04F7D965A60AB0DD87F");
			addCertificate(certificateMap, "www.fennera.cn",
					"242179B77E27AB69461FB391AF9676985AA0D8D4");
			addCertificate(certificateMap, "systmonlinedemo.tpp.qa",
					"1A023B1D150AEB14BC29AEF341D5D3738D3EF57C");
			addCertificate(certificateMap, "fennera.tpp.qa",
					"B135A97D5430797F0438F06A09B61C2E44E9E814");
			addCertificate(certificateMap, "fennera.tpp-uk.com",
					"B61473CF3AE6CF92896DA28985391F34688E68D0");
			Logger.warn("Thought this was unused code. Common name is: "
					+ serverCommonName + " See CR 1215322.");
			// Entries are stored before the flag is set, so a caller that sees the flag as true
			// finds the full map.
			serverCertificates.putAll(certificateMap);
			serverMapLoaded.set(true);
		}

		return serverCertificates.get(serverCommonName);
	}
	
	/**
	 * ECDHE suites come before plain RSA ones, and SHA-1 suites come last within each group.
	 * Example: every flag allowing, useGcmSuites true, unlimited AES and level 8 or above give 6 +
	 * 2 + 2 + 2 = 12 suites. With SHA-1 and non-forward-secret suites disallowed and AES limited,
	 * only the three AES_128 ECDHE suites remain.
	 */
	public static final String[] getCipherSuites(boolean allowSha1CipherSuites, boolean allowNonPerfectForwardSecrecyCipherSuites,
    		boolean excludeEcdheCipherSuites) {
        StringList ciphers = new StringList();
        
        // Setting excludeEcdheCipherSuites drops the whole forward-secret block, including its
        // SHA-1 suites.
        if(!excludeEcdheCipherSuites) {
        	if (useGcmSuites) {
        		ciphers.add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        		ciphers.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        		ciphers.add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        		ciphers.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        		ciphers.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        		ciphers.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        	} else {
        		// GCM
        		ciphers.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        		ciphers.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        
              // SHA 2
              ciphers.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
              ciphers.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        	}
            // SHA 1
            if(allowSha1CipherSuites) {
                ciphers.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
                ciphers.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
            }
        }
        
        if(allowNonPerfectForwardSecrecyCipherSuites) {
            // SHA 2
            ciphers.add("TLS_RSA_WITH_AES_256_CBC_SHA256");
            ciphers.add("TLS_RSA_WITH_AES_128_CBC_SHA256");
            // SHA 1
            if(allowSha1CipherSuites) {
                ciphers.add("TLS_RSA_WITH_AES_256_CBC_SHA");
                ciphers.add("TLS_RSA_WITH_AES_128_CBC_SHA");
            }
        }
        
        // Each filter only removes entries, so their order does not change the result. This first
        // filter also triggers the one-time AES check.
        removeAes256Suites(ciphers);
        removeUnsupportedSuites(ciphers, allowSha1CipherSuites,
                allowNonPerfectForwardSecrecyCipherSuites);
        removeGcmSuites(ciphers);
        
        return ciphers.toStringArray();
    }
	
	public static TlsConfig getInstance() {
		return instance;
	}
	
	/**
	 * forceTls12 overrides the level check. Otherwise, below level 7 only TLSv1 is offered.
	 */
	public static final String[] getProtocols(boolean forceTls12) {
		if (forceTls12) {
        	return new String[] { "TLSv1.2" };
        } else {
        	if(!ApiLevel.isAtLeast(7)) {
        		return new String[] { "TLSv1" };
        	} else {
        		return new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" };
        	}
        }
	}
	
	/**
	 * Calls Cipher.getMaxAllowedKeyLength through reflection, and AES counts as unlimited when it
	 * returns Integer.MAX_VALUE. The flag is set even after a failure, so a failed check is never
	 * retried and AES-256 suites stay filtered out.
	 */
	private static boolean isUnlimitedAes() {
        if(aesKeyChecked.get()) {
            return unlimitedAes;
        } else {
            try {
                Class cipherClass = Class.forName("javax.crypto.Cipher");
                Method method = cipherClass.getMethod("getMaxAllowedKeyLength",
                        new Class[] { String.class });
                // The method is static, so reflection ignores the Class object passed as the
                // receiver.
                unlimitedAes = ((Integer)method.invoke(cipherClass, new Object[] { "AES" })).intValue() == Integer.MAX_VALUE;
            } catch (Throwable ex) {
                // A NoSuchAlgorithmException raised inside the call is not logged; every other
                // failure is.
                if(ex instanceof InvocationTargetException) {
                    Throwable cause = ex.getCause();
                    if (cause == null
							|| !(cause instanceof NoSuchAlgorithmException)) {
                    	Logger.logException(ex);
                    }
                } else {
                    Logger.logException(ex);
                }
            }
            aesKeyChecked.set(true);
            return unlimitedAes;
        }
    }
	
	public static void setInstance(TlsConfig instance) {
		TlsConfig.instance = instance;
    }
	
	private static void removeGcmSuites(List<String> ciphers) {
		if (!ApiLevel.isAtLeast(8)) {
			// Loops from the end, so removing index i does not shift an unvisited element into it.
			for (int i = ciphers.size() - 1; i >= 0; i--) {
				if (ciphers.get(i).contains("GCM")) {
					ciphers.remove(i);
				}
			}
		}
	}
	
	private static void removeUnsupportedSuites(
			List<String> ciphers,
			boolean allowSha1CipherSuites,
			boolean allowNonPerfectForwardSecrecyCipherSuites) {
		// Below level 7, every ECDHE suite and every suite ending in a SHA-2 name is removed, so
		// only plain RSA SHA-1 suites can remain. The logs warn when a false flag means none will.
		// Example: TLS_RSA_WITH_AES_128_CBC_SHA256 is removed and TLS_RSA_WITH_AES_128_CBC_SHA is
		// kept.
		if (!ApiLevel.isAtLeast(7)) {
			if (!allowSha1CipherSuites) {
				Logger.logInfo(
						"Removing SHA2 cipher suites as not supported below java 7, this will break as allowSha1CipherSuites is false.");
			}
			if (!allowNonPerfectForwardSecrecyCipherSuites) {
				Logger.logInfo(
						"Removing ECDHE cipher suites as not supported below java 7, this will break as allowNonPerfectForwardSecrecyCipherSuites is false.");
			}
			for (int i = ciphers.size() - 1; i >= 0; i--) {
				String current = ciphers.get(i);
				if (current.endsWith("SHA224")
						|| current.endsWith("SHA256")
						|| current.endsWith("SHA384")
						|| current.endsWith("SHA512")
						|| current.contains("ECDHE")) {
					ciphers.remove(i);
				}
			}
		}
	}
	
	public abstract X509TrustManager getTrustManager()
			throws KeyStoreException, NoSuchAlgorithmException;
	
	private static void removeAes256Suites(List<String> ciphers) {
		// Without unlimited key length, every AES_256 suite is removed.
		if (!isUnlimitedAes()) {
			for (int i = ciphers.size() - 1; i >= 0; i--) {
				if (ciphers.get(i).contains("AES_256")) {
					ciphers.remove(i);
				}
			}
		}
	}
		
	static {
		// Runs at class load, before any static method can use these fields.
		serverMapLoaded = new AtomicBoolean(false);
		serverCertificates = new ConcurrentHashMap<String, HashSet<String>>();
		aesKeyChecked = new AtomicBoolean(false);
		unlimitedAes = false;
	}
}
