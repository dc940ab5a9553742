/*
 * Shows the advertisement layout until its close image is tapped. The tap opens the SignIn form
 * and ends this screen.
 */
package com.quarolor.cedalauncher.Activities.Launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quarolor.cedalauncher.R;
import com.quarolor.cedalauncher.SignIn;

public class AdvertisementActivity extends Activity {

    private ImageView mivCloseAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ceda_advertisement);
        mivCloseAd = findViewById(R.id.ivCloseAd);
        mivCloseAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AdvertisementActivity.this, SignIn.class));
                // Finishing here keeps the advertisement out of the back stack, so Back from
                // SignIn does not bring it back.
                finish();
            }
        });
    }
}
