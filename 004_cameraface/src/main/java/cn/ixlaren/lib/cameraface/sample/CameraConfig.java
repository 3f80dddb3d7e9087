/*
 * Sample configuration holding a private camera facing value, with no accessors.
 */
package cn.ixlaren.lib.cameraface.sample;

public class CameraConfig {
    private int facing;
}
