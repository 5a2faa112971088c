/*
 * Switches the torch with CameraManager.setTorchMode on the first camera that reports a flash,
 * found once in the constructor through Camera2FlashDriver.findFlashCamera. The driver holds no
 * camera, only the manager and the id, so each call goes straight through.
 */
package com.torch.camera.driver;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.torch.log.LogConfig;
import com.torch.log.Severity;

/**
 * API 23 and up: the torch mode of the first camera with a flash, without opening the camera.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Camera2MarshmallowFlashDriver implements FlashDriver {
    private static final String TAG = "Camera2MarshmallowFlashDriver";

    private final CameraManager manager;
    private final String cameraId;

    public Camera2MarshmallowFlashDriver(Context context) throws CameraAccessException {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Throws, after logging under Camera2FlashDriver's tag, when no camera has a flash, so
        // every instance has a valid cameraId.
        cameraId = Camera2FlashDriver.findFlashCamera(manager);
    }

    @Override
    public void turnOn() throws CameraAccessException {
        setTorchMode(true);
    }

    @Override
    public void turnOff() throws CameraAccessException {
        setTorchMode(false);
    }

    /**
     * Both directions share this method so that failures are logged the same way. A
     * CameraAccessException is logged and rethrown; any other exception from setTorchMode passes
     * through without being logged here.
     */
    private void setTorchMode(boolean on) throws CameraAccessException {
        try {
            manager.setTorchMode(cameraId, on);
        } catch (CameraAccessException e) {
            LogConfig.log(Severity.Error, TAG, "Torch mode not set", e);
            throw e;
        }
    }

    /**
     * The torch mode holds no camera open, so there is nothing to free.
     */
    @Override
    public void release() {
    }
}
