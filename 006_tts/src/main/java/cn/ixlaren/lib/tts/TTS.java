/*
 * Wraps one Android TextToSpeech engine in a process-wide singleton driven by static calls.
 * onCreate builds the engine and, once it reports success, asks for Simplified Chinese and logs
 * whether that language is usable. speak and stop act on the engine only while it exists, and
 * onDestroy stops, shuts down and clears it.
 */
package cn.ixlaren.lib.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class TTS {

    private static final String TAG = TTS.class.getSimpleName();

    private Context mContext;

    private TextToSpeech tts;

    /**
     * Created eagerly; every static method reads and writes this instance's fields.
     */
    private static final TTS single = new TTS();

    // 禁止外部实例化
    private TTS() {

    }

    public static void onCreate(Context context) {
        single.mContext = context;
        single.tts = new TextToSpeech(single.mContext,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // status = TextToSpeech.SUCCESS
                        if (status == TextToSpeech.SUCCESS
                                && single.tts != null) {
                            // 设置语言:
                            int result = single.tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                            // Other results, such as available or country-level matches, are
                            // treated as usable.
                            if (result != TextToSpeech.LANG_MISSING_DATA
                                    && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.d(TAG,
                                        "语言可用: " + Locale.SIMPLIFIED_CHINESE);
                            } else {
                                Log.w(TAG,
                                        "语言不可用: "
                                                + Locale.SIMPLIFIED_CHINESE);
                            }
                        }
                    }
                });
    }

    public static void onDestroy() {
        // 使用完了，记得shutdown:
        if (single.tts != null) {
            single.tts.stop();// 停止朗读
            single.tts.shutdown();// 关闭，释放资源
            // After this, speak only logs a warning and stop does nothing until onCreate runs
            // again.
            single.tts = null;
            single.mContext = null;
            Log.d(TAG, "TTS destroy.");
        }
    }

    public static void speak(String content) {
        if (content == null)return;
        if (single.tts == null) {
            Log.w(TAG, "请先调用 onCreate() 启动初始化tts");
        } else {
            // QUEUE_FLUSH discards anything queued or playing, so each call interrupts the
            // previous utterance.
            single.tts.speak(content, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    public static void stop() {
        if (single.tts != null) {
            single.tts.stop();
        }
    }
}
