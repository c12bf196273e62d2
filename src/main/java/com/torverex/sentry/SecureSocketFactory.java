package com.torverex.sentry;

import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory SecureHttpsClient of this package uses: the app's TLS 1.1/1.2 factory.
 */
public class SecureSocketFactory extends net.caldetra.mea.network.SecureSocketFactory {

    public SecureSocketFactory(SSLSocketFactory delegate) {
        super(delegate);
    }
}
