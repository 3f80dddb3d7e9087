package cn.ixlaren.lib.face.arc;

/**
 * Tells whether ArcFaceEngine.create made an engine.
 */
public interface CreateCallback {
    void onSuccess(ArcFaceEngine engine);

    void onError(int errorCode, String errorMsg);
}
