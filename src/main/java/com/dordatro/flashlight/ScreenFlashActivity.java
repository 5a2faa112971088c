/*
 * Shows the light layout full screen with the system bars hidden, forces this window to maximum
 * brightness and keeps the display awake. Tapping the image finishes the activity, returning to
 * the caller, and an ad is loaded into the layout's ad view.
 */
package com.dordatro.flashlight;

import io.fabric.sdk.android.Fabric;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class ScreenFlashActivity extends AppCompatActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_screen_flash);

        getWindow().setBackgroundDrawable(null);

        MobileAds.initialize(getApplicationContext(), getString(R.string.firebase_admob_app_id));

        // Sticky immersive mode needs Android 4.4 or later; older versions take the single call
        // above instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Zero removes the window animations, so the light appears and closes without a
        // transition.
        getWindow().setWindowAnimations(0);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // 1.0f is full brightness; it applies only to this window and overrides the system setting
        // while the window is shown.
        layoutParams.screenBrightness = 1.0f;
        getWindow().setAttributes(layoutParams);

        ImageView button = (ImageView) findViewById(R.id.buttonLight);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            button.setBackgroundDrawable(null);
        else
            button.setBackground(null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenFlashActivity.this.finish();
            }
        });
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}
