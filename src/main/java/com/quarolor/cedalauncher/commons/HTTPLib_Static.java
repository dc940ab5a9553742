package com.quarolor.cedalauncher.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Blocking HTTP GET requests; call them off the UI thread.
 */
public class HTTPLib_Static {

    /**
     * Returns the response body, or null when the server cannot be reached or answers an error.
     */
    public InputStream HTTPRequest(String url) {
        try {
            return new URL(url).openConnection().getInputStream();
        } catch (IOException e) {
            // An unreachable server and an error status both give null, so the caller can't tell
            // them apart.
            return null;
        }
    }

    /**
     * Reads the whole stream and closes it; a null stream gives null.
     */
    public String convertStreamToString(InputStream is, String charset) throws IOException {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while (-1 != (n = is.read(buf))) {
                out.write(buf, 0, n);
            }
            // Decodes once at the end, so a multibyte character split across two reads stays
            // whole.
            return out.toString(charset);
        } finally {
            // The stream is closed even when reading or decoding throws.
            is.close();
        }
    }

    public String convertStreamToString(InputStream is) throws IOException {
        return convertStreamToString(is, "UTF-8");
    }
}
