/*
 * Drives the flash through a camera2 capture session. turnOn and turnOff store the wanted state in
 * on and call apply. With a session, apply resends the repeating request with the matching
 * FLASH_MODE; without one, and with the torch wanted, it starts opening the camera. The device
 * callback then builds a surface and a session, and the session callback calls apply again, so the
 * latest wanted state wins. Callbacks run on the main looper and lock the driver, sharing its
 * fields with the synchronized public methods; release closes everything and clears opened, so a
 * later turnOn reopens.
 */
package com.torch.camera.driver;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.Collections;

import com.torch.log.LogConfig;
import com.torch.log.Severity;

/**
 * API 21 and 22: opens the first camera with a flash and keeps a capture session whose repeating
 * request sets the flash mode. Opening is asynchronous; the wanted mode is applied once the
 * session is configured.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2FlashDriver implements FlashDriver {
    private static final String TAG = "Camera2FlashDriver";

    private final CameraManager manager;
    private final String cameraId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once openCamera has been asked for, and cleared only by release. It stops a second open
     * while one is pending, and tells onOpened whether release ran in the meantime.
     */
    private boolean opened;
    /**
     * The wanted state, kept even while no session exists, so onConfigured can apply it. release
     * leaves it as it is.
     */
    private boolean on;
    private CameraDevice device;
    private CameraCaptureSession session;
    /**
     * The only output of the session; repeating requests target it because a request needs at
     * least one target.
     */
    private Surface surface;

    public Camera2FlashDriver(Context context) throws CameraAccessException {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraId = findFlashCamera(manager);
    }

    /**
     * Returns the first id whose FLASH_INFO_AVAILABLE is true; an absent value counts as no flash.
     * It logs under this class's TAG even when Camera2MarshmallowFlashDriver calls it, then throws
     * CAMERA_ERROR.
     */
    static String findFlashCamera(CameraManager manager) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            if (Boolean.TRUE.equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                return id;
            }
        }
        CameraAccessException e = new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera with a flash");
        LogConfig.log(Severity.Error, TAG, e.getMessage(), e);
        throw e;
    }

    @Override
    public synchronized void turnOn() throws CameraAccessException {
        // on is set before apply, so the wanted state is kept even when apply throws.
        on = true;
        apply();
    }

    @Override
    public synchronized void turnOff() throws CameraAccessException {
        on = false;
        apply();
    }

    private void apply() throws CameraAccessException {
        try {
            if (session != null) {
                // Each call builds a fresh request on the stored surface; setRepeatingRequest
                // replaces the request that was repeating before.
                CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                request.addTarget(surface);
                request.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                session.setRepeatingRequest(request.build(), null, handler);
            } else if (!opened && on) {
                opened = true;
                manager.openCamera(cameraId, deviceCallback, handler);
            }
        } catch (CameraAccessException | RuntimeException e) {
            LogConfig.log(Severity.Error, TAG, "Flash mode not set", e);
            throw e;
        }
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (Camera2FlashDriver.this) {
                // device is stored before the check, so release can close it.
                device = camera;
                // opened is false only if release ran while openCamera was pending; the camera
                // that just opened is then closed at once.
                if (!opened) {
                    release();
                    return;
                }
                surface = new Surface(new SurfaceTexture(0));
                try {
                    camera.createCaptureSession(Collections.singletonList(surface), sessionCallback, handler);
                } catch (CameraAccessException e) {
                    // Only logged: opened stays true and session null, so apply will not call
                    // openCamera again until release runs.
                    LogConfig.log(Severity.Error, TAG, "No capture session", e);
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // A disconnection takes the error path and is logged with error 0.
            onError(camera, 0);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            LogConfig.log(Severity.Error, TAG, "Camera closed, error " + error, null);
            camera.close();
            // Clearing opened here lets the next turnOn open the camera again.
            release();
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession configured) {
            synchronized (Camera2FlashDriver.this) {
                // Stored first so that apply takes the request branch.
                session = configured;
                try {
                    // A callback cannot throw checked exceptions, and apply has already logged the
                    // failure, so it is swallowed here.
                    apply();
                } catch (CameraAccessException | RuntimeException e) {
                    // Logged by apply.
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession failed) {
            // session stays null while opened stays true, so later turnOn calls do not reopen the
            // camera until release.
            LogConfig.log(Severity.Error, TAG, "Capture session not configured", null);
        }
    };

    @Override
    public synchronized void release() {
        // Closes session, device and surface in that order, then clears all three fields and
        // opened.
        if (session != null) {
            session.close();
        }
        if (device != null) {
            device.close();
        }
        if (surface != null) {
            surface.release();
        }
        session = null;
        device = null;
        surface = null;
        opened = false;
    }
}
