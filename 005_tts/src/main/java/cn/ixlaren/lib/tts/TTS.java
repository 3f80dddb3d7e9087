/*
 * Wraps one Android TextToSpeech engine in a process-wide singleton that is driven through static
 * methods. onCreate must run first: it builds the engine and, when the engine's asynchronous init
 * callback reports success, selects simplified Chinese and reports the outcome to the caller's
 * listener. speak and speakAdd send text to that shared engine, stop interrupts it, and onDestroy
 * releases it and clears the stored context. Calls made before onCreate or after onDestroy only
 * log a warning or do nothing.
 */
package cn.ixlaren.lib.tts;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class TTS {
    private static final String TAG = TTS.class.getSimpleName();
    private Context mContext;
    /**
     * Created eagerly; its two fields are the state shared by every static method.
     */
    private static final TTS single = new TTS();
    private TTS() {
    }

    public interface OnInitListener {
        void onSucceed();

        void onError(int code, String msg);
    }

    /**
     * Null until onCreate and again after onDestroy, which is how the other methods detect an
     * unusable engine.
     */
    private TextToSpeech tts;

    /**
     * 使用默认打印初始化
     */
    public static void onCreate(Context context) {
        onCreate(context, new OnInitListener() {
            @Override
            public void onSucceed() {
                Log.d(TAG, "语言可用: " + Locale.SIMPLIFIED_CHINESE + "，初始化成功！");
            }

            @Override
            public void onError(int code, String msg) {
                Log.w(TAG, "语言不可用: " + Locale.SIMPLIFIED_CHINESE + ", 初始化失败！");
            }
        });
    }

    /**
     * 自定义初始化过程，自行注册自定义接口
     */
    public static void onCreate(Context context, OnInitListener listener) {
        single.mContext = context;
        // Init is asynchronous, so onInit and the listener run after onCreate has already
        // returned.
        single.tts = new TextToSpeech(single.mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // If onDestroy ran before init finished, tts is null here and the listener is
                    // never called.
                    if (single.tts != null) {
                        int result = single.tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                        // Only missing data and not-supported count as failure; every other
                        // setLanguage result is success, and failure is reported with code -1
                        // rather than that result.
                        if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                            listener.onSucceed();
                        } else {
                            listener.onError(-1, "语言不可用");
                        }
                    }
                } else if (single.tts != null) {
                    // A non-success init status is passed straight through as the error code.
                    listener.onError(status, "语音引擎不可用");
                }
            }
        });
    }

    public static void onDestroy() {
        if (single.tts != null) {
            single.tts.stop();
            single.tts.shutdown();
            // Clearing the engine and context lets onCreate start over and makes later speak calls
            // only warn.
            single.tts = null;
            single.mContext = null;
            Log.d(TAG, "TTS destroy.");
        }
    }

    public static void speak(String content) {
        if (content != null) {
            if (single.tts == null) {
                Log.w(TAG, "请先调用 onCreate() 启动初始化tts");
            } else {
                // QUEUE_FLUSH drops anything still queued and speaks this text at once.
                single.tts.speak(content, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    public static void speakAdd(String content) {
        if (content != null) {
            if (single.tts == null) {
                Log.w(TAG, "请先调用 onCreate() 启动初始化tts");
            } else {
                // QUEUE_ADD plays this text after whatever is already queued.
                single.tts.speak(content, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    public static void stop() {
        if (single.tts != null) {
            single.tts.stop();
        }
    }

    public static void jumpSettingTTS(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        context.startActivity(intent);
    }
}
