/*
 * A VersionUpdater that fetches version text from the updatable's own URL and passes it on. An
 * empty or missing response leaves the version unchanged.
 */
package com.quarolor.cedalauncher.updates;

import com.quarolor.cedalauncher.commons.HTTPLib_Static;

import java.io.IOException;
import java.io.InputStream;

public class CedaWebUpdater implements VersionUpdater {
    @Override
    public void update(Updatable updatable) {
        HTTPLib_Static http_lib = new HTTPLib_Static();
        InputStream inStream = http_lib.HTTPRequest(updatable.getUpdatablePath());
        try {
            String version = http_lib.convertStreamToString(inStream);
            if (version == null || version.isEmpty())
                return;

            // Trimming and parsing are left to the updatable.
            updatable.update(version);
        } catch (IOException e) {

        }
    }

}
