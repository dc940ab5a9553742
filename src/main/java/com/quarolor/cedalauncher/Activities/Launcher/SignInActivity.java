/*
 * Entry screen offering guest or account sign-in. On Android 6.0 and later it requests external
 * storage read and write permissions at creation if either is missing; the result handler only
 * defers to the superclass. Guest entry records the guest user type in user_info and opens
 * MainLauncher directly, while sign-in opens the SignIn form.
 */
package com.quarolor.cedalauncher.Activities.Launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quarolor.cedalauncher.R;
import com.quarolor.cedalauncher.SignIn;
import com.quarolor.cedalauncher.commons.Constant;

public class SignInActivity extends Activity {

    /**
     * Both storage permissions are checked and requested together under request code 1.
     */
    final String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    ImageView mivGuest, mivSignin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ceda_signin);
        // Below API 23 requiredPermissionsGranted already returns true, so no request is made
        // there.
        if (!requiredPermissionsGranted(permissions) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, 1);
        }
        mivGuest = findViewById(R.id.ivGuest);
        mivSignin = findViewById(R.id.ivSignin);
        mivGuest.setOnClickListener(onClickListener);
        mivSignin.setOnClickListener(onClickListener);
    }

    /**
     * Returns false if any entry is not granted. The loop checks every entry without stopping
     * early, and an empty array gives true.
     */
    private boolean requiredPermissionsGranted(String[] permissions) {
        boolean hasPermission = true;
        for (String p: permissions) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    && (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are compared by reference, so only these two images react.
            if (v == mivGuest) {
                Intent i = new Intent(SignInActivity.this, MainLauncher.class);
                SharedPreferences.Editor editor = getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                // Guest mode stores only user_type GUEST without a user_id, so MainLauncher sees
                // user id 0.
                editor.putInt("user_type", Constant.GUEST);
                // commit() writes synchronously, so the value is saved before MainLauncher starts.
                editor.commit();
                startActivity(i);
            } else if (v == mivSignin) {
                // SignIn's onResume decides whether to show the form or go straight on to
                // MainLauncher when a user_id is already stored.
                Intent i = new Intent(SignInActivity.this, SignIn.class);
                startActivity(i);
            }
        }
    };
}
