// Stand-in for the platform's session encryption of URLs handed out: this host keeps no session to carry in a URL,
// so the URL stays as it is.
package kd.bos.session;

public final class EncreptSessionUtils {

    private EncreptSessionUtils() {
    }

    public static String encryptSession(String url) {
        return url;
    }
}
