/*
 * Looks up an Updatable's latest version and passes the resulting text to it.
 */
package com.quarolor.cedalauncher.updates;

interface VersionUpdater {
    public void update(Updatable updatable);
}
