/*
 * Builds OkHttp clients and POST requests that share one restricted TLS setup. A static
 * initializer runs once per class load: it collects OkHttp's named cipher suites, keeps those that
 * pass a name filter, and combines them with TLS 1.1 and 1.2 into one shared connection spec. Each
 * instance holds a single request builder, loaded once with the constructor's headers and reused
 * by every buildRequest call. getSecureClient builds a client from that spec with 20-second
 * timeouts, and on devices older than KitKat it also adds a wrapped socket factory.
 */
package com.torverex.sentry;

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
import java.util.Iterator;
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

public class SecureHttpsClient {

    /**
     * Last client built by getSecureClient; it is returned again when a later build fails with a
     * key-store or algorithm error, and stays null if no build has succeeded.
     */
    private OkHttpClient okClient;
    private Request.Builder okRequestBuilder = new Request.Builder();

    private int readTimeout = 20;
    private int writeTimeout = 20;
    private int connectTimeout = 20;

    private static final CipherSuite[] enabledCipherSuites;
    private static final ConnectionSpec connectionSpec;

    static {
        // For static fields Field.get ignores its argument, and the instanceof test skips any
        // public field whose value is not a CipherSuite.
        Field[] cipherSuites = CipherSuite.class.getFields();
        List<CipherSuite> validCipherSuites = new ArrayList<CipherSuite>();
        int i;

        for(i=0; i<cipherSuites.length; i++) {
            try {
                if(cipherSuites[i] != null && cipherSuites[i].get(CipherSuite.class) != null && cipherSuites[i].get(CipherSuite.class) instanceof CipherSuite) {
                    CipherSuite c = (CipherSuite) cipherSuites[i].get(CipherSuite.class);
                    // Keeps TLS_ names without weak markers: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256
                    // is kept, TLS_RSA_WITH_RC4_128_SHA is dropped for RC4, and SSL_-prefixed
                    // names fail the prefix test.
                    if (
                            c.toString().startsWith("TLS_") &&
                            !c.toString().contains("NULL") &&
                            !c.toString().contains("EXPORT") &&
                            !c.toString().contains("anon") &&
                            !c.toString().contains("MD5") &&
                            !c.toString().contains("RC4")
                            ) {
                        validCipherSuites.add(c);
                    }
                }
            } catch (IllegalAccessException e) {
                // An unreadable field is skipped without stopping the scan, and the trace is
                // printed only in debug mode.
                if(Sentry.debug) {
                    e.printStackTrace();
                }
            }
        }
        enabledCipherSuites = new CipherSuite[validCipherSuites.size()];
        for (i=0; i<validCipherSuites.size(); i++){
            enabledCipherSuites[i] = validCipherSuites.get(i);
        }
        // The later tlsVersions and cipherSuites calls replace what the allEnabled calls set, so
        // only TLS 1.1 and 1.2 with the filtered suites remain.
        connectionSpec =
            new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .allEnabledTlsVersions()
                    .allEnabledCipherSuites()
                    .tlsVersions(
                            TlsVersion.TLS_1_1,
                            TlsVersion.TLS_1_2
                    )
                    .cipherSuites(
                        enabledCipherSuites
                    )
                    .supportsTlsExtensions(true)
            .build();
    }

    @SuppressWarnings("unused")
    private SecureHttpsClient() {

    }

    /**
     * Headers go onto the shared builder once, one value per name because map keys are unique.
     */
    public SecureHttpsClient(HashMap<String, String> headerProperties) {

        Iterator it = headerProperties.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry<String, String> current = (Map.Entry<String, String>) it.next();
            okRequestBuilder.addHeader(current.getKey(), current.getValue());
        }

    }

    /**
     * Mutates the shared builder, so each call replaces the previous URL and body but keeps the
     * constructor's headers.
     */
    public Request buildRequest(URL url, RequestBody requestBody) {
        okRequestBuilder.url(url);
        okRequestBuilder.post(requestBody);
        return okRequestBuilder.build();
    }

    public OkHttpClient getSecureClient() {
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            X509TrustManager tm;
            // Below API 19 the platform's default SSL factory is wrapped, while newer devices keep
            // OkHttp's own socket factory.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store makes the factory use the system's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);

                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp pairs the socket factory with one X509 trust manager, so any other result
                // is rejected, and this exception is not caught below.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                tm = (X509TrustManager) trustManagers[0];
                clientBuilder.sslSocketFactory(new SecureSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()), tm);
            }
            clientBuilder
                    .connectionSpecs(Collections.singletonList(connectionSpec))
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS);
            // Each call builds a fresh client and overwrites the stored one.
            okClient = clientBuilder.build();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return okClient;
    }
}
