/*
 * Owns the fixed set of programs the launcher knows and routes requests to them by program ID. The
 * Builder must have its context and source set before build(). The constructor reads preferences
 * from the context, gives the source to each CedaProgram and hands every program the same user
 * preferences. The updater is needed once getProgramVersionUpdates runs. That method sends only
 * programs flagged for updates to the updater, which stores their latest version for hasUpdate and
 * startProgram to compare against the installed one.
 */
package com.quarolor.cedalauncher.updates;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarolor.cedalauncher.commons.Constant;

import java.util.HashMap;

public class CedaProgramManager implements ProgramManager {

    public static class Builder {
        /**
         * Fields are read directly by the private constructor rather than copied through getters.
         */
        public Context mContext;
        private VersionUpdater mUpdater;
        private ProgramSource mSource;
        public Builder setUpdater(final VersionUpdater updater) {
            mUpdater = updater;
            return this;
        }

        public Builder setSource(final ProgramSource source) {
            mSource = source;
            return this;
        }

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public ProgramManager build() {
            return new CedaProgramManager(this);
        }
    }

    private VersionUpdater mUpdater;
    private final Context mContext;
    private final ProgramSource mSource;
    private final SharedPreferences mSharedUser;
    private final HashMap<Integer, Program> mPrograms;
    /**
     * Every entry starts with a latest version of 1.0, and only the launcher is flagged to receive
     * updates, so the other three keep 1.0. For those, hasUpdate is true when the installed
     * versionName is missing or parses below 1.0, since the installed version then counts as 0 or
     * less.
     */
    private HashMap<Integer, Program> createPrograms() {
        HashMap<Integer, Program> programs = new HashMap<>();
        programs.put(Constant.PROGRAM_LAUNCHER,new CedaProgram(mContext, Constant.PROGRAM_LAUNCHER, "com.quarolor.cedalauncher", 1.0f, mSource, true));
        programs.put(8004,new CedaProgram(mContext, 8004, "com.quarolor.cedavoca", 1.0f, mSource, false));
        programs.put(8000,new CedaProgram(mContext, 8000, "com.quarolor.cedalc", 1.0f, mSource, false));
        programs.put(8001,new CedaProgram(mContext, 8001, "com.quarolor.cedarc", 1.0f, mSource, false));
        return programs;
    }

    private CedaProgramManager(final Builder builder) {
        mUpdater = builder.mUpdater;
        mContext = builder.mContext;
        mSource = builder.mSource;
        // One preferences file is shared by all programs. Program.launch reads user data from it,
        // so it must be assigned before any program starts.
        mSharedUser = mContext.getSharedPreferences(Constant.SHARED_USER_INFO, Context.MODE_PRIVATE);
        mPrograms = createPrograms();

        // Set Install/Launch share user
        for (Program program:mPrograms.values()) {
            program.setSharedUser(mSharedUser);
        }
    }

    @Override
    public void getProgramVersionUpdates() {
        // The updaters do blocking network I/O on the calling thread (GooglePlayUpdater uses
        // HttpURLConnection directly), so call this off Android's main thread.
        for (Program program:mPrograms.values()) {
            if (program.shouldReceiveUpdate()) {
                mUpdater.update(program);
            }
        }
    }

    @Override
    public void startProgram(int programId) {
        Program program = mPrograms.get(programId);
        // Unknown IDs are ignored here. install and hasUpdate have no such check, so callers must
        // pass a registered ID.
        if (program == null) {
            return;
        }
        program.start();
    }

    @Override
    public void install(int programId) {
        mPrograms.get(programId).install();
    }

    @Override
    public boolean hasUpdate(int programId) {
        return mPrograms.get(programId).hasUpdate();
    }
}
