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
            String ipAddress = String.format(Constant.PROGRAM_UPDATE_URL, "cedalauncher");
            URL obj = new URL(ipAddress);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            String jsonString;

            try {
                InputStream in = new BufferedInputStream(con.getInputStream());
                ByteArrayOutputStream jsonStringBuilder = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while (-1 != (n = in.read(buf))) {
                    jsonStringBuilder.write(buf, 0, n);
                }

                jsonString =  jsonStringBuilder.toString("UTF-8");

            } finally {
                con.disconnect();
            }
            updatable.update(jsonString);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
