/*
 * Switches the flash through the old Camera API. setFlashMode opens the default camera when none
 * is held and sets its flash parameter; turnOn then starts the preview, which lights the torch,
 * and turnOff stops it. The single camera field is guarded by the object lock, and release clears
 * it so the next turnOn opens again.
 */
package com.torch.camera.driver;

import android.content.Context;
import android.hardware.Camera;

import com.torch.log.LogConfig;
import com.torch.log.Severity;

/**
 * Below API 21: android.hardware.Camera, opened on the first turnOn, with the flash in torch mode
 * while the preview runs.
 */
@SuppressWarnings("deprecation")
public class LegacyFlashDriver implements FlashDriver {
    private static final String TAG = "LegacyFlashDriver";

    private Camera camera;

    public LegacyFlashDriver(Context context) {
    }

    @Override
    public synchronized void turnOn() {
        // setFlashMode opens the camera when needed, so camera is set by the time startPreview
        // runs unless opening threw.
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.startPreview();
    }

    @Override
    public synchronized void turnOff() {
        // With no camera, turnOff does nothing, so no camera is opened just to switch it off.
        if (camera != null) {
            setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.stopPreview();
        }
    }

    private void setFlashMode(String mode) {
        try {
            if (camera == null) {
                // Camera.open() takes the first back-facing camera and returns null when there is
                // none. The getParameters call that follows then throws, and that error is logged
                // below.
                camera = Camera.open();
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            LogConfig.log(Severity.Error, TAG, "Flash mode not set", e);
            throw e;
        }
    }

    @Override
    public synchronized void release() {
        // Clearing the field makes the next turnOn open a new Camera.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
