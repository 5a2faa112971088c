/*
 * Holds one process-wide torch controller, which picks a camera driver by Android version in init
 * and passes on, off and release calls to it. init must run first: turnOn and turnOff dereference
 * the driver and throw a NullPointerException until it is set, while release does nothing without
 * one.
 */
package com.dordatro.flashlight.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.os.Build;
import android.support.annotation.NonNull;

import com.torch.log.LogConfig;
import com.torch.log.Severity;
import com.torch.camera.driver.Camera2FlashDriver;
import com.torch.camera.driver.Camera2MarshmallowFlashDriver;
import com.torch.camera.driver.FlashDriver;
import com.torch.camera.driver.LegacyFlashDriver;

public class TorchManager {
    private static TorchManager instance;

    private FlashDriver controller;

    private TorchManager(){
    }

    /**
     * Created on the first call; later calls return the same object, so the driver set by init is
     * shared by every caller.
     */
    public static TorchManager getInstance(){
        if(instance == null) {
            instance = new TorchManager();
        }
        return instance;
    }

    /**
     * Initialize the torch manager with the appropriate camera driver
     * @param context
     * @param severity The log verbosity
     */
    public void init(@NonNull Context context, @NonNull Severity severity) throws CameraAccessException {
        // Android 6 and up, Android 5 to 5.1, and older devices each get their own driver; if
        // construction throws, the controller keeps its earlier value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            controller = new Camera2MarshmallowFlashDriver(context);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            controller = new Camera2FlashDriver(context);
        }else{
            controller = new LegacyFlashDriver(context);
        }
        setLogLevel(severity);
    }

    public void setLogLevel(Severity severity){
        // Sets the logging library's global severity, which applies beyond this manager's driver.
        LogConfig.setSeverity(severity);
    }

    /**
     * Enable the torch
     * @throws CameraAccessException the camera is not available
     */
    public void turnOn() throws CameraAccessException {
        this.controller.turnOn();
    }

    /**
     * Disable the torch
     * @throws CameraAccessException
     */
    public void turnOff() throws CameraAccessException {
        this.controller.turnOff();
    }

    /**
     * Release any opened camera resource
     */
    public void release(){
        if(controller != null){
            controller.release();
        }
    }
}
