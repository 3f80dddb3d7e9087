/*
 * Callback that receives the list of faces found in one camera frame.
 */
package cn.ixlaren.lib.cameraface;

import java.util.List;

public interface FaceListener {
    void detectFaces(List<Face> list);
}
