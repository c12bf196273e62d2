package org.piwik.sdk.dispatcher;

import android.os.Build;

import java.lang.reflect.Field;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.TlsVersion;

/**
 * Returns an HTTP client that employs common security measures by default.
 */
public class SecureHttpsClient {

	private OkHttpClient okClient;
	private Request.Builder okRequestBuilder = new Request.Builder();

	/**
	 * Milliseconds, so 5000 is 5 seconds.
	 */
	private int readTimeout = 5000;
	private int writeTimeout = 5000;
	private int connectTimeout = 5000;

	//We start by building the list of enabled secure TLS cipher suites
	private static final CipherSuite[] enabledCipherSuites;

	static {
		Field[] cipherSuites = CipherSuite.class.getFields();
		List<CipherSuite> validCipherSuites = new ArrayList<>();
		for (int i = 0; i < cipherSuites.length; i++) {
			try {
				// Field.get on a static field ignores its argument; public fields that do not hold
				// a CipherSuite are skipped.
				if (cipherSuites[i] == null || cipherSuites[i].get(CipherSuite.class) == null || !(cipherSuites[i].get(CipherSuite.class) instanceof CipherSuite)) {
					continue;
				}
				CipherSuite c = (CipherSuite) cipherSuites[i].get(CipherSuite.class);
				//We will only authorized TLS cipher suites that are not known to have vulnerabilities
				if (!c.toString().startsWith("TLS_") || c.toString().contains("NULL") || c.toString().contains("EXPORT") ||
						c.toString().contains("anon") || c.toString().contains("MD5") || c.toString().contains("RC4")) {
					continue;
				}
				validCipherSuites.add(c);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		enabledCipherSuites = new CipherSuite[validCipherSuites.size()];
		for (int i = 0; i < validCipherSuites.size(); i++) {
			enabledCipherSuites[i] = validCipherSuites.get(i);
		}

	}

	// We then build the TLS specification using the enabled cipher suites
	// And restricting the allowed TLS versions to the 2 more recents
	private static final ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
			.allEnabledTlsVersions()
			.allEnabledCipherSuites()
			.tlsVersions(TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
			.cipherSuites(enabledCipherSuites)
			.supportsTlsExtensions(true)
			.build();

	private SecureHttpsClient() {
	}

	/**
	 * headerProperties must not be null.
	 */
	public SecureHttpsClient(HashMap<String, String> headerProperties) {

		// Every request built by this client carries these headers
		for (Map.Entry<String, String> current : headerProperties.entrySet()) {
			okRequestBuilder.addHeader(current.getKey(), current.getValue());
		}
	}

	/**
	 * One builder is reused, so the constructor's headers stay on every request while the URL and
	 * method are replaced each call; a null body makes it a GET.
	 */
	public Request buildRequest(URL url, RequestBody requestBody) {

		okRequestBuilder.url(url);

		if (requestBody != null) {
			okRequestBuilder.post(requestBody);
		} else {
			okRequestBuilder.get();
		}

		return okRequestBuilder.build();
	}

	/**
	 * Get the initialised HTTP client
	 *
	 * @return the configured OkHttpClient
	 */
	public OkHttpClient getSecureClient() {

		// A new client is built on every call. If the trust store cannot be loaded, the previous
		// client is returned, or null if none was built yet.
		try {
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			// Before KitKat, wrap the default SSL socket factory with the platform's default trust manager
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

				TrustManagerFactory trustManagerFactory =
						TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default CA certificates.
				trustManagerFactory.init((KeyStore) null);
				TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
				// sslSocketFactory needs the matching X509TrustManager, so anything other than
				// exactly one is rejected.
				if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
					throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
				}

				clientBuilder.sslSocketFactory(new SecureSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()),
						(X509TrustManager) trustManagers[0]);
			}

			// Only connectionSpec is listed, so servers offering neither TLS 1.1/1.2 nor one of
			// the filtered suites fail the handshake, and plain http URLs are refused because no
			// cleartext spec is included.
			clientBuilder
					.connectionSpecs(Collections.singletonList(connectionSpec))
					.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
					.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(readTimeout, TimeUnit.MILLISECONDS);

			okClient = clientBuilder.build();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		return okClient;
	}
}
