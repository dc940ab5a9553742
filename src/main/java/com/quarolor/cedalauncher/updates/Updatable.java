/*
 * Something whose latest version is looked up at a URL and set from the response text.
 */
package com.quarolor.cedalauncher.updates;

interface Updatable {
    public String getUpdatablePath();
    public void update(String versionNumber);
}
