/*
 * Robolectric tests that start MainActivity from the manifest's launcher intent and drive it
 * through its views. They read the torch from three places: the shadow CameraManager's torch mode
 * of camera "0", the last repeating request that RecordingSession caught on the API 22 path, and
 * the legacy Camera reached by reflection on the API 19 path. setUp clears TorchManager's static
 * instance and adds a flash camera before each test; restoreSdk puts SDK_INT back after tests that
 * lower it. The Morse tests collect torch changes in a synchronized list and wait in real time
 * with Thread.sleep.
 */
package com.dordatro.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import com.dordatro.flashlight.camera.TorchManager;
import com.dordatro.flashlight.morse.MorseEncoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.RealDialogs.class, MainActivityTest.RecordingSession.class})
public class MainActivityTest {
    // Read when the class loads, before any test changes SDK_INT, so restoreSdk has the real level
    // to restore.
    private static final int SDK = Build.VERSION.SDK_INT;

    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // Synchronized because the torch callback adds to it while the test thread reads and clears
    // it.
    private final List<Boolean> torchChanges = Collections.synchronizedList(new ArrayList<Boolean>());
    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;

    /** Real Android creates a managed dialog before onPrepareDialog; Robolectric's showDialog does not. */
    @Implements(Activity.class)
    public static class RealDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected void showDialog(int id) {
            // Forwards to the two-argument form so both overloads reach the real Activity code.
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own showDialog and bypasses the shadow, so the managed
            // dialog is created and prepared as on a device.
            return reflector(ActivityDirect.class, real).showDialog(id, args);
        }

        @ForType(Activity.class)
        interface ActivityDirect {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }

    /** Keeps the last repeating request of a capture session. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static so tests can read it after a click without reaching the session; it is not reset
         * between tests.
         */
        static CaptureRequest last;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            last = request;
            // No capture runs; the request is only kept.
            return 1;
        }
    }

    @Before
    public void setUp() {
        // Resets TorchManager's static field instance, so state from an earlier test does not
        // carry over.
        ReflectionHelpers.setStaticField(TorchManager.class, "instance", null);
        // Every test starts with a flash; noFlashDialogHidesTorchTools turns the feature off
        // again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Camera "0" reports FLASH_INFO_AVAILABLE as true, which is what findFlashCamera looks
        // for.
        addCamera();
    }

    @After
    public void restoreSdk() {
        // Tests that set SDK_INT to 22 or 19 would otherwise leave it lowered for the tests that
        // follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    private void addCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", characteristics);
    }

    /** Starts the manifest's launcher activity as Android does. */
    private MainActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher component's class is loaded and cast to a MainActivity subclass; setup runs
        // the lifecycle up to a resumed, visible activity.
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent).setup();
        // Replaced on every launch, so after a second launch, view and the other helpers use the
        // new activity.
        activity = controller.get();
        return activity;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean torch() {
        // Set by CameraManager.setTorchMode; the API 22 and API 19 tests check the session request
        // or the legacy camera instead.
        return shadowOf(cameras).getTorchMode("0");
    }

    private int image(int id) {
        // Compares drawables by the resource id they were created from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsToolbarToolsAndSavedCheckbox() throws Exception {
        // commit writes synchronously, so the launch that follows reads the saved value.
        prefs.edit().putBoolean("turn_on", true).commit();
        launch();
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) view(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, view(R.id.btnMorseCode).getVisibility());
        assertTrue(((CheckBox) view(R.id.checkTurnOn)).isChecked());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void noFlashDialogHidesTorchTools() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        prefs.edit().putBoolean("turn_on", true).commit();
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.noCameraSupport), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.btnFlash, R.id.btnMorseCode, R.id.checkTurnOn}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        // The checkbox ends up cleared even though the saved preference was true.
        assertFalse(((CheckBox) view(R.id.checkTurnOn)).isChecked());
    }

    @Test
    public void flashButtonTogglesTorchAndOtherTools() throws Exception {
        launch();
        ImageView light = (ImageView) view(R.id.btnLight);
        view(R.id.btnFlash).performClick();
        assertTrue(torch());
        assertEquals(R.drawable.flashlight_on, image(R.id.btnFlash));
        assertFalse(light.isEnabled() || view(R.id.btnMorseCode).isEnabled());
        // A disabled light button is drawn at alpha 128 and returns to 255 once the torch is off.
        assertEquals(128, light.getImageAlpha());
        view(R.id.btnFlash).performClick();
        assertFalse(torch());
        assertEquals(R.drawable.flashlight_off, image(R.id.btnFlash));
        assertTrue(light.isEnabled() && view(R.id.btnMorseCode).isEnabled());
        assertEquals(255, light.getImageAlpha());
    }

    @Test
    public void turnOnCheckboxIsSavedAndLightsNextLaunch() throws Exception {
        launch();
        view(R.id.checkTurnOn).performClick();
        assertTrue(prefs.getBoolean("turn_on", false));
        // The second launch finds turn_on true and expects the torch to be on at start.
        launch();
        assertTrue(torch());
        view(R.id.checkTurnOn).performClick();
        assertFalse(prefs.getBoolean("turn_on", true));
    }

    @Test
    public void failedStartIsLoggedAndCameraGrantMakesDriverAgain() throws Exception {
        // With no flash camera, findFlashCamera throws and logs under the tag Camera2FlashDriver.
        shadowOf(cameras).removeCamera("0");
        launch();
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Camera2FlashDriver").get(0).type);
        // The failed start is expected to ask for a permission with request code 1337.
        assertEquals(1337, shadowOf(activity).getLastRequestedPermission().requestCode);
        addCamera();
        // Once the camera is back, granting the permission must make a working driver, so the next
        // click lights the torch.
        activity.onRequestPermissionsResult(1337, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        view(R.id.btnFlash).performClick();
        assertTrue(torch());
    }

    @Test
    public void camera2DriverOnApi22SetsSessionFlashMode() throws Exception {
        // The test expects launching at SDK_INT 22 to select the capture-session driver, whose
        // requests RecordingSession records.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        launch();
        // Robolectric's capture requests follow SDK_INT, so the driver runs at the real level.
        restoreSdk();
        view(R.id.btnFlash).performClick();
        // Runs the callbacks posted to the main looper: open, session creation and onConfigured,
        // whose apply sends the first request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) RecordingSession.last.get(CaptureRequest.FLASH_MODE));
        // The session now exists, so apply sends FLASH_MODE_OFF at once and no idle is needed.
        view(R.id.btnFlash).performClick();
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) RecordingSession.last.get(CaptureRequest.FLASH_MODE));
    }

    private Camera legacyCamera() {
        // Reaches TorchManager's field controller, then that object's field camera, by reflection;
        // the result is null before the first open.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(TorchManager.getInstance(), "controller"), "camera");
    }

    @Test
    public void legacyDriverIsReleasedOnStopAndWorksAfterComingBack() throws Exception {
        // A level below 21, which the test expects to select LegacyFlashDriver.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        launch();
        view(R.id.btnFlash).performClick();
        Camera camera = legacyCamera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        // Stopping the activity is expected to release the camera.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        controller.restart().resume();
        // The screen still shows the torch on, so the first click turns it off.
        view(R.id.btnFlash).performClick();
        view(R.id.btnFlash).performClick();
        // legacyCamera is read again because release cleared the field and a new Camera was
        // opened.
        assertTrue(shadowOf(legacyCamera()).isPreviewing());
        view(R.id.btnFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, legacyCamera().getParameters().getFlashMode());
    }

    @Test
    public void screenLightStartsFullBrightnessAndCloses() throws Exception {
        launch();
        view(R.id.btnLight).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ScreenFlashActivity light = Robolectric.buildActivity(ScreenFlashActivity.class, started).setup().get();
        WindowManager.LayoutParams attributes = light.getWindow().getAttributes();
        // Brightness 1.0 is the top of the window's 0 to 1 range.
        assertEquals(1.0f, attributes.screenBrightness, 0f);
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int fullScreen = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three full-screen bits are compared; other visibility flags may be set.
        assertEquals(fullScreen, light.getWindow().getDecorView().getSystemUiVisibility() & fullScreen);
        light.findViewById(R.id.buttonLight).performClick();
        assertTrue(light.isFinishing());
    }

    /** Selects an item of the options menu that the toolbar shows. */
    private Intent clickMenu(int id) {
        // Lets work posted during launch run before the toolbar's menu is searched.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(((Toolbar) view(R.id.toolbar)).getMenu().findItem(id));
        // null when the item started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rateOpensStorePage() throws Exception {
        launch();
        assertEquals("market://details?id=com.dordatro.flashlight", clickMenu(R.id.action_rate).getDataString());
    }

    @Test
    public void rateFallsBackToWebPageWithoutStoreApp() throws Exception {
        launch();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checking on, startActivity throws ActivityNotFoundException for intents nothing
        // resolves, so the market: intent fails and the https one reaches the browser added above.
        shadowOf(app).checkActivities(true);
        assertEquals("https://play.google.com/store/apps/details?id=com.dordatro.flashlight",
                clickMenu(R.id.action_rate).getDataString());
    }

    @Test
    public void shareOffersAppLinkInChooser() throws Exception {
        launch();
        Intent chooser = clickMenu(R.id.action_share);
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Flashlight: https://play.google.com/store/apps/details?id=com.dordatro.flashlight",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsOpensPublisherPage() throws Exception {
        launch();
        assertEquals("market://search?q=pub:Dordatro", clickMenu(R.id.action_more).getDataString());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        launch();
        // About starts no activity, so the returned intent is ignored and the dialog is read
        // instead.
        clickMenu(R.id.action_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Flashlight", shadowOf(about).getTitle());
        assertEquals("Version 1.0", shadowOf(about).getMessage());
    }

    private AlertDialog openMorse() throws Exception {
        launch();
        // Records each enabled value reported, for any camera, from this point on.
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torchChanges.add(enabled);
            }
        }, null);
        view(R.id.btnMorseCode).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void convert(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.etTextToConvert)).setText(text);
        dialog.findViewById(R.id.btnConvert).performClick();
    }

    private void awaitChanges(int count) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s. On a timeout it returns quietly, and the
        // assertion after it reports the mismatch.
        for (int i = 0; i < 500 && torchChanges.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    /** Waits out the element that plays, then checks that the torch changes no more. */
    private void assertMessageEnded() throws InterruptedException {
        // 800 ms outlasts the longest on or off stretch in SOS, 3 units or 600 ms, so a message
        // still playing would change the torch within the next 600 ms.
        Thread.sleep(800);
        torchChanges.clear();
        Thread.sleep(600);
        assertEquals(Collections.emptyList(), torchChanges);
        assertFalse(torch());
    }

    @Test
    public void morseBlinksTheEncodedPatternAndEndsOff() throws Exception {
        AlertDialog dialog = openMorse();
        // encode("") is empty, so nothing should light within 300 ms.
        convert(dialog, "");
        Thread.sleep(300);
        assertFalse(torchChanges.contains(true));
        torchChanges.clear();
        convert(dialog, "I");
        List<Boolean> expected = new ArrayList<>();
        // "I" encodes to 0,U,U,U, so the expected list is false,true,false,true, followed by the
        // final off below.
        for (int i = 0; i < MorseEncoder.encode("I").length; i++) {
            expected.add(i % 2 == 1);
        }
        expected.add(false);
        awaitChanges(expected.size());
        assertEquals(expected, torchChanges);
    }

    @Test
    public void morseStopAfterSecondConvertAndGoBackEndTheMessage() throws Exception {
        AlertDialog dialog = openMorse();
        convert(dialog, "SOS");
        // Two changes mean playback has begun, so Stop and Go Back act on a running message.
        awaitChanges(2);
        convert(dialog, "SOS");
        dialog.findViewById(R.id.btnStop).performClick();
        assertMessageEnded();
        convert(dialog, "SOS");
        awaitChanges(2);
        dialog.findViewById(R.id.btnGoBack).performClick();
        assertFalse(dialog.isShowing());
        assertMessageEnded();
    }
}
