/*
 * A VersionUpdater that reads the launcher's version text from the update server and passes the
 * whole response body to the updatable. It never uses the updatable's own path: the lookup code is
 * always cedalauncher.
 */
package com.quarolor.cedalauncher.updates;

import com.quarolor.cedalauncher.commons.Constant;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GooglePlayUpdater implements VersionUpdater {
    @Override
    public void update(Updatable updatable) {
        try {
            String versionUrl = String.format(Constant.PROGRAM_UPDATE_URL, "cedalauncher");
            URL url = new URL(versionUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            String version;

            try {
                InputStream in = new BufferedInputStream(con.getInputStream());
                ByteArrayOutputStream versionBytes = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // Reads in 1 KB chunks until end of stream, so the whole body is collected before
                // it is decoded as UTF-8.
                while (-1 != (n = in.read(buf))) {
                    versionBytes.write(buf, 0, n);
                }

                version =  versionBytes.toString("UTF-8");

            } finally {
                // The connection is released even when reading fails; the IOException then skips
                // the update.
                con.disconnect();
            }
            updatable.update(version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
