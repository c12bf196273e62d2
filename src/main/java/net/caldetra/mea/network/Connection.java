/*
 * Builds and runs one synchronous HTTP request through OkHttp, using a fluent setter chain.
 * Callers set a URL, a body if needed, the method, optional timeouts and a callback, then call
 * connect(). connect() builds a fresh client in prepare(), executes the call and hands the body or
 * error to the registered callbacks. The static initializer builds one TLS connection spec that
 * every client created here shares. getSecureConnectionClient reuses prepare() so other classes
 * get a client with the same settings.
 */
package net.caldetra.mea.network;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.torverex.sentry.Sentry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.interfaces.Network;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

import okhttp3.Call;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONException;
import org.json.JSONObject;

public final class Connection {

    private static final String TAG = Connection.class.getSimpleName();
    private static final int TIMEOUT = 60;
    /**
     * Built once by the static initializer from the cipher suites OkHttp declares, after the weak
     * ones are filtered out.
     */
    private static final CipherSuite[] enabledCipherSuites;
    private static final ConnectionSpec connectionSpec;
    private boolean isPost = false;
    /**
     * Timeouts are in seconds, and 0 means prepare() substitutes TIMEOUT (60). statusCode stays -1
     * until a response or a mapped exception sets it.
     */
    private int connectTimeout = 0, writeTimeout = 0, readTimeout = 0, statusCode;
    private String reqUrl;
    private RequestBody requestBody;

    private Call okCall;
    private Network.ResponseRunnable responseRunnable;
    private Network.RequestResponseRunnable requestResponseRunnable;
    private static boolean wasInterrupted = false;
    private OkHttpClient okClient;
    /**
     * Created per instance. The constructor adds the headers, and the url and method calls change
     * it in place until connect() builds the Request.
     */
    private Request.Builder okRequestBuilder = new Request.Builder();

    private long startTime;

    private static final String lanKey = "X-LANGUAGE", verKey = "X-VERSION";

    public static ConnectionSpec getSecureConnectionConfig() {
        return connectionSpec;
    }

    /**
     * Only prepares a client with the default 60 second timeouts and the shared spec. No request
     * is built or sent.
     */
    public static OkHttpClient getSecureConnectionClient() {
        Connection con = new Connection();
        con.prepare();
        return con.getOkClient();
    }

    static {
        /* collect all TLS cipher suites known to okhttp, without weak ones */
        Field[] field = CipherSuite.class.getFields();
        // Public static fields of CipherSuite are read by reflection; the argument to get is
        // ignored for static fields. A name is kept only if it starts with "TLS_" and contains
        // none of NULL, EXPORT, anon, MD5 or RC4. For example, TLS_RSA_WITH_RC4_128_SHA is dropped
        // and TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept.
        List<CipherSuite> fields = new ArrayList<>();
        int i;
        for (i = 0; i < field.length; i++) {
            try {
                if (field[i] != null && field[i].get(CipherSuite.class) != null && field[i].get(CipherSuite.class) instanceof CipherSuite) {
                    CipherSuite c = (CipherSuite) field[i].get(CipherSuite.class);
                    if (c.toString().startsWith("TLS_") && !c.toString().contains("NULL") && !c.toString().contains("EXPORT") && !c.toString().contains("anon") && !c.toString().contains("MD5") && !c.toString().contains("RC4")) {
                        fields.add(c);
                    }
                }
            } catch (IllegalAccessException ignored) {
            }
        }

        // Copied into an array because cipherSuites takes varargs.
        enabledCipherSuites = new CipherSuite[fields.size()];
        for (i = 0; i < fields.size(); i++)
            enabledCipherSuites[i] = fields.get(i);

        // The later tlsVersions and cipherSuites calls replace the "all enabled" settings made
        // just before them. The spec therefore allows only TLS 1.1 and 1.2, with the filtered
        // suites.
        connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .tlsVersions(TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
                .cipherSuites(enabledCipherSuites)
                .supportsTlsExtensions(true)
                .build();

    }

    /**
     * Creates a new Connection
     */
    public Connection() {
        // Both values are read from the singletons when the Connection is created, so they must
        // already be available. header() replaces any earlier value with the same name.
        okRequestBuilder.header(lanKey, GlobalPreferences.getInstance().getCurrentLanguage());
        okRequestBuilder.header(verKey, Controller.getInstance().getMajorAppVersion());
    }

    /**
     * Sets the url of the request
     *
     * @param url the url of the request
     */
    public Connection url(@NonNull String url) {
        // The rewritten URL is what is both requested and kept in reqUrl, which is used only for
        // logging and error reporting.
        url = ServerUrl.rewrite(url);
        okRequestBuilder.url(url);
        reqUrl = url;
        return this;
    }

    public Connection url(@NonNull URL url) {
        url = ServerUrl.rewrite(url);
        okRequestBuilder.url(url);
        reqUrl = url.toString();
        return this;
    }

    /**
     * Sets the request method to GET
     *
     * @return The connection object
     */
    public Connection get() {
        okRequestBuilder.get();
        return this;
    }

    /**
     * Sets the request method to POST with the request body
     *
     * @return The connection object
     */
    public Connection post() {
        // setRequestBody must be called before post(). Otherwise the exception is thrown before
        // the builder is touched.
        if (requestBody == null)
            throw new NullPointerException("RequestBody is null");
        okRequestBuilder.post(requestBody);
        return this;
    }

    public Connection put() {
        if (requestBody == null)
            throw new NullPointerException("RequestBody is null");
        okRequestBuilder.put(requestBody);
        return this;
    }

    /**
     * delete(false) sends a DELETE with no body. delete(true) needs setRequestBody to have been
     * called first, like post and put.
     */
    public Connection delete(boolean withBodyString) {
        if(!withBodyString) {
            okRequestBuilder.delete();
            return this;
        }
        if (this.requestBody == null)
            throw new NullPointerException("RequestBody is null");
        okRequestBuilder.delete(requestBody);
        return this;
    }

    public Connection setRequestBody(RequestBody rb){
        this.requestBody = rb;
        return this;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public Connection setResponseRunnable(Network.RequestResponseRunnable requestResponseRunnable) {
        // This callback receives the raw response stream on success and a buffered copy of the
        // error body on failure.
        this.requestResponseRunnable = requestResponseRunnable;
        return this;
    }

    public Connection setResponseRunnable(Network.ResponseRunnable responseRunnable) {
        // This callback receives the whole success body as one string, and an empty string with
        // the code on error.
        this.responseRunnable = responseRunnable;
        return this;
    }

    public Connection setConnectTimeout(int timeout) {
        // The value is in seconds, because prepare() applies it with TimeUnit.SECONDS. Zero falls
        // back to 60.
        connectTimeout = timeout;
        return this;
    }

    public Connection setReadTimeout(int timeout) {
        readTimeout = timeout;
        return this;
    }

    public Connection setWriteTimeout(int timeout) {
        writeTimeout = timeout;
        return this;
    }

    /**
     * Executes the prepared request
     *
     * @return the status code
     */

    public int connect() {
        // startTime feeds the elapsed milliseconds in the success and error logs. statusCode is
        // reset so a reused Connection does not return an old code.
        startTime = System.currentTimeMillis();
        statusCode = -1;

        // A new OkHttpClient is built on every connect, picking up any timeout changed since the
        // last call.
        prepare();

        Request request = okRequestBuilder.build();
        okCall = okClient.newCall(request);

        if (!okCall.isExecuted()) {
            try {
                // This blocks the calling thread until the response headers arrive or a timeout
                // fires.
                Response response = okCall.execute();
                statusCode = response.code();
                if(response.isSuccessful()) {
                    /* Retrieve the inputstream from the body */
                    InputStream inputStream = response.body().byteStream();
                    if (requestResponseRunnable != null) {
                        requestResponseRunnable.onSuccess(inputStream);
                    }

                    /* read response */
                    if (responseRunnable != null) {
                        StringBuilder sb = new StringBuilder();
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                            String str;
                            // readLine strips line breaks, so a body of "a\nb" reaches onSuccess
                            // as "ab".
                            while ((str = reader.readLine()) != null)
                                sb.append(str);
                            inputStream.close();
                        } catch (IOException e) {
                            // A read failure is only printed, and onSuccess still receives
                            // whatever text was read before it.
                            e.printStackTrace();
                        }
                        Log.d(TAG, "*** Request Success: " + reqUrl + " | Status Code: " + statusCode + " | ElapsedTime: " + ((System.currentTimeMillis() - startTime)));
                        responseRunnable.onSuccess(sb.toString());
                    }
                } else {
                    // Any non-2xx code, including 423, goes with its body stream to parseError,
                    // and connect() still returns that HTTP code.
                    parseError(response.code(), response.message(), response.body().byteStream());
                }
                // needed for closing the connection
                response.body().close();
            } catch (SSLHandshakeException e) {
                // The catch order matters: SocketTimeoutException extends InterruptedIOException,
                // which extends IOException, so the more specific cases must come first. Each case
                // reports a negative code through parseError and returns it from connect().
                parseError(-78, "SSL handshake exception", null);
                statusCode = -78;
            } catch (SocketTimeoutException e) {
                parseError(-89, "SSL handshake exception", null);
                statusCode = -89;
            } catch (InterruptedIOException e) {
                Log.e(TAG, "Thread Interruption: " + reqUrl);
                Log.w(TAG, "Thread " + Thread.currentThread());
                parseError(-69, "Thread Interrupted", null);
                statusCode = -69;
            } catch (IOException e) {
                // statusCode is left at -1 here, the value set at the start of connect().
                parseError(-1, "IO exception", null);
            }

        }

        return statusCode;
    }

    private OkHttpClient getOkClient() {
        if (okClient == null)
            throw new NullPointerException("OkClient not initialized");
        return okClient;
    }

    private void prepare() {
        // Only 0 is replaced. A negative value is passed to OkHttp unchanged.
        if (this.connectTimeout == 0) {
            this.connectTimeout = TIMEOUT;
        }
        if (this.readTimeout == 0) {
            this.readTimeout = TIMEOUT;
        }
        if (this.writeTimeout == 0) {
            this.writeTimeout = TIMEOUT;
        }


        try {
            OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();

            /* Below API 19 a custom socket factory is used with the default trust manager */
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }

                okClientBuilder.sslSocketFactory(new SecureSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()), (X509TrustManager) trustManagers[0]);
            }

            // This replaces OkHttp's default list, so the shared spec is the only one offered.
            okClientBuilder.connectionSpecs(Collections.singletonList(connectionSpec));
            okClientBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS);

            /* Building okclient from okhttp3 */
            okClient = okClientBuilder.build();
        } catch (NoSuchAlgorithmException e) {
            // These exceptions are only printed. okClient then keeps its previous value, which is
            // null on the first call.
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the error and logs it
     *
     * @param errorCode The error by the okhttp
     * @param errorMsg  The message of the error
     * @param result    The error body, may be null
     */
    private void parseError(int errorCode, String errorMsg, InputStream result) {

        // error may be remapped for the callbacks, while errorCode keeps the original for the log
        // line.
        int error = errorCode;
        StringBuilder response = new StringBuilder();

        // The body is null on the exception paths, so only HTTP errors produce response text.
        if (result != null) {
            String str;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(result, "UTF-8"));
                while ((str = reader.readLine()) != null)
                    response.append(str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        switch (errorCode) {
            case 423:
                try {
                    JSONObject jobj = new JSONObject(response.toString());
                    // For example, a 423 with body {"message":"password expired"} is reported to
                    // the callbacks as 4230. BaseRequest.pwExpiredReceived is called only when no
                    // string callback is set. A non-JSON body leaves the code at 423.
                    if(jobj.optString("message", "").equals("password expired")) {
                        error = 4230;
                        if(responseRunnable == null) {
                            BaseRequest.pwExpiredReceived();
                        }
                    }
                } catch (JSONException e1) {
                }
                break;
            default:
        }

        // The log shows the original code, not the remapped one.
        Log.d(TAG, "*** Request Error: " + reqUrl + " | Status Code: " + errorCode + ": " + errorMsg + " | ElapsedTime: " + ((System.currentTimeMillis() - startTime)));
        if (requestResponseRunnable != null) {
            try {
                // the body was read above, so the listener gets it from the buffer
                requestResponseRunnable.onError(error, errorMsg, result == null ? null : new ByteArrayInputStream(response.toString().getBytes("UTF-8")));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (responseRunnable != null) {
            // The string callback always gets an empty string here, never the error body.
            responseRunnable.onError(error, errorMsg, "");
        }
    }

    private void sendSentryEvent(String errMsg) {
        String url = "";
        String userIdentifier = "";

        // For a logged-in user, the user identifier is cut out of the URL before it goes into the
        // event. If the URL lacks the identifier, url stays empty and the message names no URL.
        if (SessionController.getInstance().isLoggedIn()) {
            userIdentifier = SessionController.getInstance().getLoginData().getIdentifier();
        }

        if (reqUrl.contains(userIdentifier)) {
            url = reqUrl.replace(userIdentifier, "");
        }

        Sentry.captureEvent(new Sentry.SentryEventBuilder().setLevel(Sentry.SentryEventLevel.ERROR).setMessage("Error while connect to " + url + ".\nOccurred Error: " + errMsg));
    }

    /**
     * Builds a TLS socket factory whose trust manager passes server checks to the platform
     * default, and loads a CA certificate from the app assets into ca.
     */
    static class CertificateManager {

        private Context ctx;
        private SSLSocketFactory socketFactory;
        private TrustManager[] mTrustManager;
        private X509TrustManager mManager;
        private X509Certificate[] x509;
        private Certificate ca;

        CertificateManager() {
            ctx = Controller.getInstance().getCurrentApplication().getApplicationContext();
            ca = initializeCert();
            // Client certificates are never checked. The server chain goes to the first
            // X509TrustManager of a freshly initialised default factory, and returns after that
            // single check. If there is none, or the factory fails, a CertificateException is
            // thrown.
            mManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
                    // validate the server chain with the system's default trust manager
                    try {
                        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        factory.init((KeyStore) null);
                        for (TrustManager trustManager : factory.getTrustManagers()) {
                            if (trustManager instanceof X509TrustManager) {
                                ((X509TrustManager) trustManager).checkServerTrusted(x509Certificates, authType);
                                return;
                            }
                        }
                    } catch (NoSuchAlgorithmException | KeyStoreException e) {
                        throw new CertificateException(e);
                    }
                    throw new CertificateException("No default X509TrustManager");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Returns a new empty array on each call.
                    x509 = new X509Certificate[0];
                    return x509;
                }
            };

            mTrustManager = new TrustManager[]{mManager};

            try {
                SSLContext mContext = SSLContext.getInstance("TLS");
                // Null key managers and a null SecureRandom mean the defaults are used. If init
                // fails, socketFactory stays null and getSSLSocketFactory returns null.
                mContext.init(null, mTrustManager, null);
                socketFactory = mContext.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }

        SSLSocketFactory getSSLSocketFactory() {
            return socketFactory;
        }

        X509TrustManager getX509Manager() {
            return mManager;
        }

        private Certificate initializeCert() {

            // This local TAG shadows the class TAG, so the warning is logged under
            // "initializeCert".
            String TAG = "initializeCert";

            Certificate ca = null;

            try {
                // Load the CA from the assets
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // This reads "certificates/ca.crt" from the assets of the current application. Any
                // failure is logged, and the method returns null.
                InputStream caInput = new BufferedInputStream(ctx.getAssets().open("certificates/ca.crt"));
                ca = cf.generateCertificate(caInput);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.w(TAG, ex.toString());
            }

            return ca;
        }
    }


}
