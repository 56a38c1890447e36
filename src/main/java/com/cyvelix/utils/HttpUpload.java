/*
 * Builds a multipart/form-data body by hand on an HttpURLConnection: text fields first, then file
 * parts, then the closing boundary. The response body is read back as a UTF-8 string. copy moves
 * bytes in 8 KB chunks, both for sending files and for reading the response.
 */
package com.cyvelix.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * A blocking multipart/form-data POST; call it off the main thread.
 */
public class HttpUpload {

    private static final String LINE_END = "\r\n";

    /**
     * Sends each field and each file (as part "file", under its map key as file name) and returns
     * the response body.
     */
    public static String post(String url, Map<String, File> files, Map<String, String> params) throws IOException {
        // A random UUID is the boundary, so it is very unlikely to occur inside a field value or
        // file content.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each text part is the boundary line, a Content-Disposition header and a blank
                // line, followed by the value and a CRLF.
                out.write(("--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END
                        + param.getValue() + LINE_END).getBytes("UTF-8"));
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                out.write(("--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getKey() + "\"" + LINE_END
                        + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
                // try-with-resources closes each file even if the copy throws. The connection's
                // output stream stays open for the next part.
                try (InputStream in = new FileInputStream(file.getValue())) {
                    copy(in, out);
                }
                out.write(LINE_END.getBytes("UTF-8"));
            }
            // The boundary with two trailing dashes marks the end of the multipart body, after
            // every field and file part.
            out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            out.flush();
            // Codes of 400 and above are read from the error stream, because getInputStream would
            // throw for them. This way a refused request still returns its body; getErrorStream
            // can be null, hence the check below.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, body);
                in.close();
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the whole stream; the streams stay open.
     */
    public static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
