/*
 * Base class for an Android app the launcher can start, tracking the latest known version against
 * the one installed on the device. Versions are floats: the installed one is parsed from the
 * package's versionName, and the latest one is set through update() by a VersionUpdater. start()
 * chooses between installing, offering an update and launching, and subclasses supply install().
 * setSharedUser must be called before launch(), which forwards the logged-in user's details from
 * those preferences to the started app.
 */
package com.quarolor.cedalauncher.updates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.quarolor.cedalauncher.R;
import com.quarolor.cedalauncher.commons.Constant;
import com.quarolor.cedalauncher.commons.Dialog;

import java.net.URISyntaxException;

public abstract class Program implements Updatable {
    private final int mId;
    private final String mPackageName;
    /**
     * Newest version known from the server, starting at the constructor's initial value.
     */
    protected float mLatestVersion;
    protected final Context mContext;
    protected SharedPreferences mSharedUser;
    private final boolean mShouldReceiveUpdate;

    public boolean shouldReceiveUpdate() {
        return mShouldReceiveUpdate;
    }

    public Program(Context context, int programId, String programPackage, final float initialVersion, boolean shouldReceiveUpdate) {
        mId = programId;
        mPackageName = programPackage;
        mContext = context;
        mLatestVersion = initialVersion;
        mShouldReceiveUpdate = shouldReceiveUpdate;
    }

    public void setSharedUser(SharedPreferences sharedUser) {
        mSharedUser = sharedUser;
    }

    public int getProgramId() {
        return mId;
    }

    /**
     * Returns 0 when the package is missing or its versionName is not a plain number. For example,
     * "1.2" gives 1.2 but "1.2.3" gives 0, which makes hasUpdate true for any positive latest
     * version.
     */
    public float getInstalledVersion() {
        float versionFloat = 0;
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionStr = pInfo.versionName;
            versionFloat = Float.parseFloat(versionStr);
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
        }
        return versionFloat;
    }

    public void start() {
        // If the app is not installed, it is installed directly. If it is installed and a newer
        // version is known, the user is asked first and install runs only on confirmation.
        // Otherwise the app is launched.
        if (installed()) {
            if (hasUpdate()) {
                Dialog.AlertMe(mContext, mContext.getString(R.string.prompt_updateavailable), mContext.getString(R.string.prompt_updateinstall),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                install();
                                dialog.dismiss();
                            }
                        });
            } else {
                launch();
            }
        } else {
            install();
        }
    }

    public void launch() {
        Intent i = null;

        if (getProgramId() == Constant.PROGRAM_PHONICS) {
            try {
                i = Intent.parseUri(String.format("higherphonics://%s=%d&%s=%s&%s=%s&%s=%d",
                        Constant.KEY_USER, mSharedUser.getInt(Constant.KEY_USER, 0),
                        Constant.KEY_USER_NAME, mSharedUser.getString(Constant.KEY_USER_NAME, ""),
                        Constant.KEY_NAME, mSharedUser.getString(Constant.KEY_STUDENT_NAME, ""),
                        Constant.KEY_USER_TYPE, mSharedUser.getInt(Constant.KEY_USER_TYPE, 0))
                        , Intent.URI_INTENT_SCHEME);
                // Marks the intent browsable and drops any explicit component parsed from the URI,
                // so it resolves by scheme.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);

            } catch (ActivityNotFoundException | URISyntaxException ex) {
                i = null;
            }
        } else {
            // Uses the package's launch activity, with the user details sent as extras keyed like
            // the preference entries.
            i = mContext.getPackageManager().getLaunchIntentForPackage(getPackageName());
            Bundle bundle = new Bundle();
            bundle.putInt(Constant.KEY_USER, mSharedUser.getInt(Constant.KEY_USER, 0));
            bundle.putString(Constant.KEY_STUDENT_NAME, mSharedUser.getString(Constant.KEY_STUDENT_NAME, ""));
            bundle.putString(Constant.KEY_USER_NAME, mSharedUser.getString(Constant.KEY_USER_NAME, ""));
            bundle.putString(Constant.KEY_CENTER_NAME, mSharedUser.getString(Constant.KEY_CENTER_NAME, ""));
            bundle.putInt(Constant.KEY_USER_TYPE, mSharedUser.getInt(Constant.KEY_USER_TYPE, 0));

            i.putExtras(bundle);
        }

        // i is null only when the phonics URI could not be parsed, and nothing is started in that
        // case.
        if (i != null) {
            mContext.startActivity(i);
        }
    }

    public boolean installed() {
        boolean installed = false;

        try {
            // Installation is detected by asking for the package info; not-found means not
            // installed.
            mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    public boolean hasUpdate() {
        // The comparison is strict, so equal versions such as latest 1.0 and installed 1.0 mean no
        // update.
        return mLatestVersion > getInstalledVersion();
    }

    abstract void install();

    public String getPackageName() {
        return mPackageName;
    }

    public void setVersion(float latestVersion) {
        mLatestVersion = latestVersion;
    }

    public void update(String versionNumber) {
        try {
            // Surrounding whitespace is trimmed, so "1.5\n" becomes 1.5. Unparsable text keeps the
            // previous latest version.
            setVersion(Float.parseFloat(versionNumber.trim()));
        } catch (NumberFormatException e) {
        }
    }
}
