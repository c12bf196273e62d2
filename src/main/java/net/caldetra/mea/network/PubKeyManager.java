package net.caldetra.mea.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for public key pinning (used only when Const.enablePinning is set, see
 * PinningOkHttpClient): the server's chain must pass the platform's usual checks, and the server
 * certificate must carry the pinned RSA key, the same key CertificatePinner names.
 */
public class PubKeyManager implements X509TrustManager {

    /**
     * Modulus of the server's RSA public key, in hex.
     */
    private static final String PUB_KEY = "B506F04817A68B6FA4C44C904E964CDA75B919275E63BA31667CDA4D41BB619416AB11B5FFF3D0938E192C48E9716EE7397951153286BE59A4748275FF2246BFC448F732038BE4860C1F6B2B2719E96543316EF83F3A33379C37DAF6C9581075F82F83DD8C439968EDC0D43FC2DDA8F6CBB8CFB93950900663F9A98BDAFA33173904217B071437425596F8E4BFDCF88A09380A13FDF0184AE260E427B5B092A39DCAE9490BD0541245E1AE77E5DBB716C6A03ED70A389877FAA5990CAFEF99BCBA9417716E8264006E140FB43A375A11109D4FC6FED9373649FE94C03FC6CBACFD819DF8A354B1E3F3DF224A564C2700C1A6560804BE2901EB84B48CB35E39E5";

    private final X509TrustManager mDefaultTrustManager;

    public PubKeyManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's CA certificates.
        factory.init((KeyStore) null);
        X509TrustManager defaultTrustManager = null;
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        if (defaultTrustManager == null) {
            throw new IllegalStateException("No default X509TrustManager");
        }
        mDefaultTrustManager = defaultTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("checkServerTrusted: no server certificate");
        }
        // The usual chain and validity checks first.
        mDefaultTrustManager.checkServerTrusted(chain, authType);

        PublicKey publicKey = chain[0].getPublicKey();
        if (!(publicKey instanceof RSAPublicKey)) {
            throw new CertificateException("checkServerTrusted: server key is not RSA");
        }
        String modulus = ((RSAPublicKey) publicKey).getModulus().toString(16);
        if (!PUB_KEY.equalsIgnoreCase(modulus)) {
            throw new CertificateException("checkServerTrusted: server key does not match the pinned key");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefaultTrustManager.getAcceptedIssuers();
    }
}
