package com.rensanor.ldapsync;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// SSL set up for the https connections that the SOAP connection opens
public class SecurityHelper {

	// SSL socket factory with the JDK's default trust
	public static void initializeSSL() throws Exception {
		useTrust(null);
	}

	// Accept every server certificate and host name (--trustallcerts)
	public static void overrideTrust() throws Exception {
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		useTrust(new TrustManager[] { trustAll });
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String host, SSLSession session) {
				return true;
			}
		});
	}

	// Trust the certificates of the key store file (--keystore), read without a password
	public static void initializeTrust(String keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance(new File(keyStore), (char[]) null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		useTrust(tmf.getTrustManagers());
	}

	// Default SSL socket factory of https connections, with these trust managers (null: the JDK's default trust)
	static void useTrust(TrustManager[] trustManagers) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
