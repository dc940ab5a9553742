/*
 * Describes a downloadable file: its remote URL and the local path to save it to.
 */
package com.quarolor.cedalauncher.updates;

interface Gettable {
    public String getGettablePath();
    public String getDestination();
}
