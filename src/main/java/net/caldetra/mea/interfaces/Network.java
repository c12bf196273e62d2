/*
 * Declares two callback contracts: one delivers a response string, or an error type with message
 * and header text; the deprecated one passes streams and may throw IOException.
 */
package net.caldetra.mea.interfaces;

import java.io.IOException;
import java.io.InputStream;

public interface Network {
    interface ResponseRunnable {
        void onSuccess(String response);

        void onError(int errorType, String textMessage, String networkResponseHeadersString);
    }
    @Deprecated
    interface RequestResponseRunnable {
        void onSuccess(InputStream input) throws IOException;

        void onError(int errorType, String textMessage, InputStream networkResponeStream) throws IOException;
    }
}
