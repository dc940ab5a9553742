/*
 * The entry point callers use to refresh versions and to install, start or check programs by ID.
 */
package com.quarolor.cedalauncher.updates;

public interface ProgramManager {
    public void getProgramVersionUpdates();
    public void startProgram(int program);
    public void install(int program);
    public boolean hasUpdate(int program);
}
