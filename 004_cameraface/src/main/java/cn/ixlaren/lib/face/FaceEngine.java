package cn.ixlaren.lib.face;

import java.util.List;

/**
 * Finds the faces in camera frames.
 */
public interface FaceEngine {
    /**
     * Returns the faces found in one NV21 frame, an empty list when there are none.
     */
    List<Face> detectFaces(byte[] nv21, int width, int height);
}
