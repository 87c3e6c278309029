/*
 * Reads an OkHttp response body as a string. When the Content-Encoding header says gzip, it
 * decompresses the body through an Okio gzip source; otherwise it reads the body as it is. A
 * missing body or a failed decompression gives null instead of a string.
 */
package com.tortaren.boosterr;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

public class HttpBodyReader {
    public static String unusedLabel = "m o   b".replaceAll(" ", "");
    public static String digestAlgorithm = "S H A- 2 5  6".replaceAll(" ", "");
    public static String charsetName = " U   T F  - 8 ".replaceAll(" ", "");

    public static String readBody(Response response) throws IOException {
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return null;
        }
        // The header check ignores case, so "GZIP" also takes the decompression path; any other
        // encoding, or none, falls through to a plain read.
        if (isGzipEncoded(response)) {
            return unzip(response.body());
        } else {
            return responseBody.string();
        }
    }

    public static boolean isGzipEncoded(Response response) {
        String contentEncoding = response.header("Content-Encoding");
        return "gzip".equalsIgnoreCase(contentEncoding);
    }

    public static String unzip(ResponseBody responseBody) {
        try {
            GzipSource gzipSource = new GzipSource(responseBody.source());
            BufferedSource buffer = Okio.buffer(gzipSource);
            return buffer.readUtf8();
        } catch (IOException e) {
            return null;
        }
    }
}
