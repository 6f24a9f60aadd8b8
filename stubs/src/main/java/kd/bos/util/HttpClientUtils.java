// Stand-in for the platform's HTTP client: a GET with headers; the body map is sent as query parameters.
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> body) {
        String query = body == null ? "" : body.entrySet().stream().map(e -> e.getKey() + "="
                + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query));
        if (headers != null) {
            headers.forEach(req::header);
        }
        try {
            return HttpClient.newHttpClient().send(req.GET().build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new IllegalStateException("GET " + url + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("GET " + url + " interrupted", e);
        }
    }
}
