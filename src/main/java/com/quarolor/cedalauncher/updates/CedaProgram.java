/*
 * A Program that downloads its APK through a ProgramSource and hands the downloaded file to the
 * system package installer. install() asks the source to fetch getGettablePath() into
 * getDestination(). The source reports back through ProgramSourceCallback, and the installer
 * intent is fired only on success. getUpdatablePath gives the URL a VersionUpdater queries for the
 * latest version. Both the download URL and the local file name come from the program ID; for
 * example, ID 8004 gives 8004.apk.
 */
package com.quarolor.cedalauncher.updates;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.quarolor.cedalauncher.Activities.Launcher.Logging;
import com.quarolor.cedalauncher.R;
import com.quarolor.cedalauncher.commons.Constant;
import com.quarolor.cedalauncher.commons.Dialog;

import java.io.File;

public class CedaProgram extends Program implements Gettable {
    protected ProgramSource mSource;
    public CedaProgram(Context context, int programId, String programPackage, float latestVersion, ProgramSource source, boolean shouldReceiveUpdate) {
        super(context, programId, programPackage, latestVersion, shouldReceiveUpdate);
        mSource = source;
    }

    /**
     * Asynchronous: it returns once the download is requested, and the outcome arrives later in
     * onFinish.
     */
    @Override
    public void install() {
        mSource.get(this, new ProgramSourceCallback() {
            @Override
            public void onFinish(Gettable gettable, boolean success) {
                if (success) {
                    try {
                        File toInstall = new File(gettable.getDestination());
                        // Requests deletion of the downloaded APK when the runtime exits normally.
                        toInstall.deleteOnExit();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The APK sits in private app storage, so it is exposed as a content URI
                        // from the FileProvider whose authority is the package name plus
                        // .provider. The read-permission flag added below lets the installer open
                        // it.
                        Uri apkUri = FileProvider.getUriForFile(
                                mContext,
                                mContext.getApplicationContext()
                                        .getPackageName() + ".provider", toInstall);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mContext.startActivity(intent);

                        // The current user is logged out only when the launcher itself is being
                        // installed and the context implements Logging.
                        if(getProgramId() == Constant.PROGRAM_LAUNCHER && mContext instanceof Logging){
                            ((Logging)mContext).logout();
                        }

                    }catch (Exception e){
                        // Any failure while building or starting the install intent shows the
                        // install-failed alert. This includes FileProvider rejecting a path it
                        // does not share.
                        Dialog.AlertMe(mContext,
                                mContext.getResources().getString(R.string.prompt_error),
                                mContext.getResources().getString(R.string.prompt_installfailed),null);
                    }
                }else {

                    // A failed download is reported as a connection problem.
                    Dialog.AlertMe(mContext,
                            mContext.getResources().getString(R.string.prompt_error),
                            mContext.getResources().getString(R.string.prompt_updatecheckconnection),null);
                }
            }
        });
    }

    @Override
    public String getUpdatablePath() {
        // Appends the ID as a query parameter; for example, ID 8000 gives PROGRAM_VERSION followed
        // by ?program_id=8000.
        return String.format("%s?program_id=%d", Constant.PROGRAM_VERSION, getProgramId());
    }

    @Override
    public String getGettablePath() {
        return Constant.PROGRAM_APK_UPDATE + String.format("%d.apk", getProgramId());
    }

    @Override
    public String getDestination() {
        String fileName = String.format("%d.apk", getProgramId());
        // Saves into the app's private files directory, so repeated downloads for one ID always
        // target the same path.
        return mContext.getFilesDir().toString() + "/" + fileName;
    }
}
