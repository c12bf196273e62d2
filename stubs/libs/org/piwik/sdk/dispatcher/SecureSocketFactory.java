/*
 * Stand-in for the Piwik Android SDK (not served by any registry): the TLS socket factory its
 * dispatcher's SecureHttpsClient uses, here the app's TLS 1.1/1.2 factory.
 */
package org.piwik.sdk.dispatcher;

import javax.net.ssl.SSLSocketFactory;

public class SecureSocketFactory extends net.caldetra.mea.network.SecureSocketFactory {

    public SecureSocketFactory(SSLSocketFactory delegate) {
        super(delegate);
    }
}
