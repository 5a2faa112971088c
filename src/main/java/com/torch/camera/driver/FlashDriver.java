/*
 * The common contract of the three flash drivers: callers switch the torch on and off, and release
 * it, without regard to the API level.
 */
package com.torch.camera.driver;

import android.hardware.camera2.CameraAccessException;

/**
 * Switches one camera's flash as a torch.
 */
public interface FlashDriver {
    void turnOn() throws CameraAccessException;

    void turnOff() throws CameraAccessException;

    /**
     * Frees the camera; a later turnOn takes it again.
     */
    void release();
}
