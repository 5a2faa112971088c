/*
 * Runs the app's main screen, which offers three tools: a camera torch toggle, a screen light
 * opened as a separate activity, and a Morse dialog that blinks the torch from a background
 * thread. Torch on and off go through the TorchManager singleton by way of startTorch and
 * stopTorch, which swallow failures. Lighting the torch locks the other tools, and turning it off
 * unlocks them. The UI thread and the Morse thread share playback state through two volatile
 * flags. A saved preference can light the torch as the screen is created, and the camera
 * permission is requested on each resume, with the driver rebuilt once it is granted.
 */
package com.dordatro.flashlight;

import io.fabric.sdk.android.Fabric;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.torch.log.Severity;
import com.dordatro.flashlight.util.LinkActions;
import com.dordatro.flashlight.util.RateHelper;
import com.dordatro.flashlight.morse.MorseEncoder;
import com.dordatro.flashlight.camera.TorchManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    
    private ImageView mBtnFlash;
    private ImageView mBtnLight;
    private SharedPreferences mPrefs;
    private CheckBox mCheckTurnOn;
    /**
     * True from the moment turnFlashOn starts until turnFlashOff runs; toggleFlash reads it to
     * choose a direction. The Morse thread drives the torch directly and never changes it.
     */
    private boolean mFlashing = false;
    /**
     * Tags the camera permission request so onRequestPermissionsResult can tell its answer apart
     * from others.
     */
    private final int CAMERA_PERMISSION_REQUEST_ID = 1337;
    
    /**
     * Thread playing the current Morse message, replaced on each new playback; isAlive on it tells
     * whether a message is still running.
     */
    private Thread mMorseThread;
    /**
     * Set by the UI thread to ask the Morse thread to end; the thread checks it before each step
     * and clears it when it obeys. Volatile, so a write on one thread is seen on the other.
     */
    private volatile boolean mStopRequested;
    /**
     * True from just before a Morse thread starts until it finishes or stops; Convert clicks are
     * ignored while it holds.
     */
    private volatile boolean mMorsePlaying;
    private Button mBtnMorse;

    /**
     * Disable all other tools when one is active
     * @param view
     */
    private void disableOthers(View view) {
        // Flash locks the screen light and Morse; Morse locks flash and the screen light. An alpha
        // of 128 out of 255 shows the light icon at about half opacity.
        if (view == mBtnFlash) {
            mBtnLight.setEnabled(false);
            mBtnLight.setAlpha(128);
            mBtnMorse.setEnabled(false);
        } else if (view == mBtnMorse) {
            mBtnFlash.setEnabled(false);
            mBtnLight.setAlpha(128);
            mBtnLight.setEnabled(false);
        }
    }

    /**
     * Turn flash on
     */
    private void turnFlashOn() {
        // The flag and icon change before the torch is tried, so a failure has to undo both, which
        // turnFlashOff does.
        mFlashing = true;
        mBtnFlash.setImageResource(R.drawable.flashlight_on);
        // A torch that fails to light leaves the screen showing it off.
        if (startTorch())
            disableOthers(mBtnFlash);
        else
            turnFlashOff();
    }

    /**
     * Turn flash off
     */
    private void turnFlashOff() {
        // Also used to unwind a failed turnFlashOn and by stopMorse; it re-enables the tools that
        // flash locks whichever tool was active.
        mFlashing = false;
        mBtnFlash.setImageResource(R.drawable.flashlight_off);
        stopTorch();
        enableOthers(mBtnFlash);
    }

    /**
     * Start Camera torch
     */
    private boolean startTorch(){
        // Failures are printed and reported as false.
        try {
            // Besides camera errors, this throws a NullPointerException when no driver has been
            // set, and that is caught below as well.
            TorchManager.getInstance().turnOn();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stop Camera torch
     */
    private void stopTorch(){
        // Swallows any failure, so callers such as the Morse loop go on whether or not the torch
        // answered.
        try {
            TorchManager.getInstance().turnOff();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request permission to use camera
     */
    private void requestCameraPermission() {
        // Below Android 6 camera access is granted at install, so nothing is asked; on newer
        // versions the request appears only while the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_ID);
        }
    }

    /**
     * Checkbox listener to save the state of the checkbox.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // apply writes asynchronously; the value is read once, in onCreate, to restore the box
            // and to decide whether to light the torch at start.
            mPrefs.edit().putBoolean("turn_on", isChecked).apply();
            
        }
    };
    
    /**
     * Show Morse code dialog
     */
    void showMorseDialog(){
        // showDialog builds dialog 1 through onCreateDialog only the first time; onPrepareDialog
        // runs on every show. A message still playing keeps its flags, so a pending Stop reaches
        // it.
        if (mMorseThread == null || !mMorseThread.isAlive()) {
            mStopRequested = false;
            mMorsePlaying = false;
        }
        // Id 1 is the only id that onCreateDialog and onPrepareDialog handle.
        showDialog(1);
    }

    /**
     * Stop morse code transmission
     */
    void stopMorse(){
        // Only a live thread gets the request, so pressing Stop with nothing playing leaves no
        // flag behind to cut the next message short.
        if(mMorseThread != null && mMorseThread.isAlive()){
            mStopRequested = true;
        }
        // Turns the torch off and restores the flash button right away, without waiting for the
        // thread, which reacts only at its next step.
        turnFlashOff();
    }

    /**
     * Turn flash on & off
     */
    public void toggleFlash(){
        if(mFlashing){
            turnFlashOff();
        }else{
            turnFlashOn();
        }
    }

    /**
     * Enable all tools when one is turned off
     * @param view
     */
    public void enableOthers(View view){
        // Mirrors disableOthers for the same view and restores the light icon to full opacity,
        // 255.
        if(view == mBtnFlash){
            mBtnLight.setEnabled(true);
            mBtnLight.setAlpha(255);
            mBtnMorse.setEnabled(true);
        } else if(view == mBtnMorse) {
            mBtnFlash.setEnabled(true);
            mBtnLight.setEnabled(true);
            mBtnLight.setAlpha(255);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. The light button always has this listener, while flash and Morse
        // get it only on devices with a camera flash.
        switch(view.getId())
        {
            case R.id.btnFlash:
                toggleFlash();
                break;
            case R.id.btnLight:
                // ScreenFlashActivity finishes itself when its image is tapped, which returns
                // here.
                startActivityForResult(new Intent(MainActivity.this, ScreenFlashActivity.class), 234);
                break;
            case R.id.btnMorseCode:
                showMorseDialog();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Window features must be requested before the content view is set, so this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        try {
            // A failure is printed and leaves the driver unset or as it was;
            // onRequestPermissionsResult calls init again after a grant.
            TorchManager.getInstance().init(this, Severity.Warning);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWindow().setBackgroundDrawable(null);

        MobileAds.initialize(getApplicationContext(), getString(R.string.firebase_admob_app_id));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mBtnFlash = (ImageView) findViewById(R.id.btnFlash);
        mBtnLight = (ImageView) findViewById(R.id.btnLight);
        mBtnMorse = (Button) findViewById(R.id.btnMorseCode);
        mCheckTurnOn = (CheckBox) findViewById(R.id.checkTurnOn);
        // Read before the listener is attached, so restoring the box on the next line does not
        // write the preference back.
        boolean turnOn = mPrefs.getBoolean("turn_on", false);
        mCheckTurnOn.setChecked(turnOn);
        
        // setBackground() was introduced on API 16, older versions use
        // setBackgroundDrawable()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            mBtnFlash.setBackgroundDrawable(null);
            mBtnLight.setBackgroundDrawable(null);
        }
        else {
            mBtnFlash.setBackground(null);
            mBtnLight.setBackground(null);
        }

        // Decides the setup below: without a flash unit only the screen light gets a listener, and
        // the torch tools are hidden once the dialog is acknowledged.
        boolean cameraSupport = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if(!cameraSupport){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name))
            .setMessage(getString(R.string.noCameraSupport)).setCancelable(false)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mBtnFlash.setVisibility(View.INVISIBLE);
                    mBtnMorse.setVisibility(View.INVISIBLE);
                    mCheckTurnOn.setVisibility(View.INVISIBLE);
                    // The check listener is never attached in this case, so unchecking here
                    // changes only the box, not the saved preference.
                    if (mCheckTurnOn.isChecked())
                        mCheckTurnOn.setChecked(false);
                }
            }).show();
        }

        mBtnLight.setOnClickListener(this);

        if (cameraSupport) {
            mBtnFlash.setOnClickListener(this);

            mBtnMorse.setOnClickListener(this);

            mCheckTurnOn.setOnCheckedChangeListener(mCheckedListener);
            // Lights the torch at start when the saved preference asks for it; if the torch fails,
            // turnFlashOn reverts the button.
            if (turnOn)
                turnFlashOn();
        }
        // Keeps the display awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1 builds only the Morse layout and title, and its listeners are attached in
        // onPrepareDialog; any other id returns null.
        Dialog dialog = null;
        switch(id)
        {
            case 1:
                LayoutInflater inflater = LayoutInflater.from(this);
                final View view = inflater.inflate(R.layout.dialog_morse, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Set the dialog title
                builder.setTitle(getString(R.string.morseCode))
                    .setView(view);

                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true, and any other item falls through to the superclass.
        switch(item.getItemId())
        {
            case R.id.action_rate:
                RateHelper.rateApp(this);
                break;
            case R.id.action_share:
                LinkActions.shareApp(this);
                break;
            case R.id.action_more:
                LinkActions.showMoreApps(this);
                break;
            case R.id.action_about:
                LinkActions.showAbout(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of dialog 1, so the listeners set here replace the ones from
        // the previous showing.
        switch(id) {
            case 1:
                final AlertDialog dia = (AlertDialog) dialog;
                Button btnConvert = (Button)dia.findViewById(R.id.btnConvert);
                Button btnStop = (Button)dia.findViewById(R.id.btnStop);
                ImageView btnGoBack = (ImageView)dia.findViewById(R.id.btnGoBack);
                final EditText editText = (EditText)dia.findViewById(R.id.etTextToConvert);
                btnConvert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {    
                        // A click while a message is playing leaves that message's thread in
                        // place, so Stop still reaches it.
                        if(mMorsePlaying)
                            return;
                        // The loop reads even entries as torch-off times and odd entries as
                        // torch-on times, in milliseconds as passed to Thread.sleep. For {0, 200,
                        // 100} the torch goes off for 0 ms, on for 200 ms, off for 100 ms, then
                        // off for good.
                        final long[] array = MorseEncoder.encode(editText.getText().toString());
                        mMorseThread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The stop flag is checked only before each step, so a stop
                                    // takes effect after the current sleep ends; the thread clears
                                    // both flags itself on the way out.
                                    for(int i=0; i<array.length; i++){
                                        if (mStopRequested) {
                                            mStopRequested = false;
                                            mMorsePlaying = false;
                                            return;
                                        }
                                        if(i%2==0){
                                            stopTorch();
                                        }else{
                                            startTorch();
                                        }
                                        try
                                        {
                                            // An interrupt is logged and the loop moves on to the
                                            // next step rather than ending.
                                            Thread.sleep(array[i]);
                                        }
                                        catch (InterruptedException e)
                                        {
                                            Log.e("FlashLight morse error", e.getMessage());
                                        }
                                    }
                                    // An even-length array ends on an on period, so the torch is
                                    // switched off once the loop completes.
                                    stopTorch();
                                    mMorsePlaying = false;
                                }
                            }
                        );
                        // Set here so a second quick click sees this run; a Stop left over from
                        // a run that has ended is cleared.
                        mMorsePlaying = true;
                        mStopRequested = false;
                        mMorseThread.start();
                    }
                });
                btnStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stop leaves the dialog open; Go Back stops in the same way and then
                        // dismisses it.
                        stopMorse();
                    }
                });
                btnGoBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopMorse();
                        dia.dismiss();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request is handled here; grantResults is empty when the request is
        // cancelled, so its length is checked before indexing.
        if(requestCode == CAMERA_PERMISSION_REQUEST_ID){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                try {
                    // Builds the driver again now that the camera may be opened, replacing the one
                    // set in onCreate.
                    TorchManager.getInstance().init(this, Severity.Warning);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the front, so a denied permission is requested
        // again on the next resume.
        requestCameraPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Frees the driver's camera resources whenever this activity leaves the screen, including
        // while ScreenFlashActivity covers it.
        TorchManager.getInstance().release();
    }
}
