/*
 * Stand-in for the app's backend, which cannot be had: one HTTP request as the stand-in server reads it (query,
 * form and multipart fields, the raw body, the Authorization header), the reply it sends, and the failure that
 * becomes an error reply.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    final String method;
    String path;
    final byte[] body;
    final String authorization;
    /** Query, form and multipart text fields. */
    final Map<String, String> params = new HashMap<String, String>();
    /** Multipart file parts. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** The number matched by '#' in the last successful {@link #is}. */
    String arg;

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        body = readAll(exchange.getRequestBody());
        authorization = exchange.getRequestHeaders().getFirst("Authorization");
        parseForm(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(type);
        }
    }

    /** True when the method matches and the path matches the pattern, where '#' stands for a number. */
    boolean is(String expectedMethod, String pattern) {
        if (!method.equals(expectedMethod)) {
            return false;
        }
        Matcher matcher = Pattern.compile(pattern.replace(".", "\\.").replace("#", "(\\d+)")).matcher(path);
        if (!matcher.matches()) {
            return false;
        }
        arg = matcher.groupCount() > 0 ? matcher.group(1) : null;
        return true;
    }

    String str(String name) {
        return params.get(name);
    }

    String need(String name) {
        String value = params.get(name);
        if (value == null) {
            throw new Fail(400, "Missing parameter " + name);
        }
        return value;
    }

    long num(String name) {
        return Long.parseLong(need(name));
    }

    Long optNum(String name) {
        String value = str(name);
        return value == null ? null : Long.valueOf(value);
    }

    Double optDouble(String name) {
        String value = str(name);
        return value == null ? null : Double.valueOf(value);
    }

    boolean flag(String name) {
        return Boolean.parseBoolean(str(name));
    }

    private void parseForm(String text) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Splits a multipart body at its boundary; a part with a filename is a file, the rest are text fields. */
    private void parseMultipart(String contentType) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        int next;
        while ((next = indexOf(data, delimiter, at + delimiter.length)) >= 0) {
            int start = at + delimiter.length;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            Matcher name = PART_NAME.matcher(headers);
            name.find();
            if (headers.contains("filename=")) {
                files.put(name.group(1), content);
            } else {
                // Retrofit sends a String part as plain text, Long, Double and boolean parts as JSON literals.
                params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** What the server sends back: a status, a body (empty for Void endpoints and 204) and its content type. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(int status, String json) {
            return new Reply(status, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    /** Ends a request with an HTTP error status and {"error": message}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
