// Stand-in for the platform's decoders of request values; "base64" decodes Base64 text to UTF-8 text.
package kd.bos.decode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class DecodeHandlerFactory {

    public interface DecodeHandler {
        String decode(String text);
    }

    private DecodeHandlerFactory() {
    }

    public static DecodeHandler getDecodeHandler(String type) {
        if (!"base64".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("no decoder " + type);
        }
        return text -> new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }
}
