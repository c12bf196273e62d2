/*
 * Hands out the OkHttp client built by Connection.getSecureConnectionClient, which has 60 second
 * timeouts and the shared TLS spec. Any exception is rethrown wrapped in a RuntimeException.
 */
package net.caldetra.mea.network;

import javax.net.ssl.TrustManager;

import net.caldetra.mea.constants.Const;
import net.caldetra.mea.util.Log;

import okhttp3.OkHttpClient;

public class PinningOkHttpClient {

    private static final String TAG = PinningOkHttpClient.class.getSimpleName();

    public static OkHttpClient getPinningOkHttpClient() {
        try {
            Log.d(TAG, "getPinningOkHttpClient");
            if(Const.enablePinning) {
                TrustManager[] trustManagers = new TrustManager[]{new PubKeyManager()};
            }
            return Connection.getSecureConnectionClient();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
