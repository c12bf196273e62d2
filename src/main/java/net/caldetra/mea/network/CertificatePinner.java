/*
 * Produces an OkHttp CertificatePinner for a single host. A static initializer derives the host
 * name and creates one shared builder. Each getCertificatePinner call constructs an instance whose
 * field initializer adds the host and key pin to that builder and builds the result.
 */
package net.caldetra.mea.network;

public class CertificatePinner {

    private static final String PUB_KEY = "B506F04817A68B6FA4C44C904E964CDA75B919275E63BA31667CDA4D41BB619416AB11B5FFF3D0938E192C48E9716EE7397951153286BE59A4748275FF2246BFC448F732038BE4860C1F6B2B2719E96543316EF83F3A33379C37DAF6C9581075F82F83DD8C439968EDC0D43FC2DDA8F6CBB8CFB93950900663F9A98BDAFA33173904217B071437425596F8E4BFDCF88A09380A13FDF0184AE260E427B5B092A39DCAE9490BD0541245E1AE77E5DBB716C6A03ED70A389877FAA5990CAFEF99BCBA9417716E8264006E140FB43A375A11109D4FC6FED9373649FE94C03FC6CBACFD819DF8A354B1E3F3DF224A564C2700C1A6560804BE2901EB84B48CB35E39E5";
    private static final String TAG = CertificatePinner.class.getSimpleName();
    private static final String HOST;

    /**
     * The builder is static and never reset, so each call adds another identical host and pin
     * entry before building.
     */
    private static okhttp3.CertificatePinner.Builder builder;
    private okhttp3.CertificatePinner certificatePinner =
            builder.add(HOST, PUB_KEY).build();

    static {
        String host = "https://cms.example";
        // keep only the part after the scheme
        HOST = host.substring(host.lastIndexOf("/")+1, host.length());
        builder = new okhttp3.CertificatePinner.Builder();
    }

    public static okhttp3.CertificatePinner getCertificatePinner(){
        return new CertificatePinner().getPinner();
    }

    private CertificatePinner(){}

    private okhttp3.CertificatePinner getPinner(){
        return certificatePinner;
    }
}
