/*
 * Declares the single logout callback, which MainLauncher implements.
 */
package com.quarolor.cedalauncher.Activities.Launcher;

public interface Logging {
    void logout();
}
