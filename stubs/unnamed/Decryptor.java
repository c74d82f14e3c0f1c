// Stand-in for the app's URL decoder: it decodes nothing; a hidden string becomes a folder on the stand-in web service.
package unnamed;

public class Decryptor {

    /** Set by firstActivity; the stand-in needs no key. */
    public static String key;

    /**
     * Returns "<server>/<hidden>/", the server being the system property "webservice.url"
     * (WebServiceStub.start sets it), so "decrypt(x) + name" is a path the server answers.
     */
    public static String decrypt(String hidden) {
        return System.getProperty("webservice.url", "http://127.0.0.1:8765") + "/" + hidden + "/";
    }
}
