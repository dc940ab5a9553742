/*
 * Receives the fetched Gettable and whether its download succeeded.
 */
package com.quarolor.cedalauncher.updates;

 interface ProgramSourceCallback {
    public void onFinish(Gettable gettable, boolean success);
}
