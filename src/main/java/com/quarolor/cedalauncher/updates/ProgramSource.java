/*
 * Obtains a Gettable's file and reports success or failure through the callback.
 */
package com.quarolor.cedalauncher.updates;

interface ProgramSource {
    public void get(Gettable toGet, ProgramSourceCallback callback);
}
