package cn.ixlaren.lib.face.arc;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import arcface.ArcFaceSdk;
import cn.ixlaren.lib.face.Face;
import cn.ixlaren.lib.face.FaceEngine;

/**
 * A FaceEngine that hands detection and liveness to the ArcFace SDK.
 */
public class ArcFaceEngine implements FaceEngine {
    private final ArcFaceSdk sdk;

    private ArcFaceEngine(ArcFaceSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * Starts the SDK and hands the engine to the callback, or the SDK's error code.
     */
    public static void create(Context context, CreateCallback callback) {
        ArcFaceSdk sdk = new ArcFaceSdk();
        int code = sdk.init(context);
        if (code == ArcFaceSdk.OK) {
            callback.onSuccess(new ArcFaceEngine(sdk));
        } else {
            callback.onError(code, "ArcFace init failed: " + code);
        }
    }

    @Override
    public List<Face> detectFaces(byte[] nv21, int width, int height) {
        List<Rect> rects = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        if (sdk.detectFaces(nv21, width, height, rects) == ArcFaceSdk.OK) {
            for (Rect rect : rects) {
                faces.add(new Face(rect, sdk.isLive(nv21, width, rect)));
            }
        }
        return faces;
    }
}
