/*
 * Manual test screen for TTS. On creation it shows setup steps in an on-screen log and initializes
 * the engine with a listener that writes the result to that log. Methods taking a View read the
 * input field and forward it to speak or speakAdd, or stop speech, hide the keyboard or close the
 * screen. onDestroy shuts the engine down.
 */
package cn.ixlaren.lib.tts;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TTSTestActivity extends AppCompatActivity {

    private TextView logView;
    private EditText speakText;
    /**
     * Logged first, so the setup steps appear before any init result.
     */
    private String hint = "测试前请确保以下操作完成：\n"
            + "1、先安装TTS引擎(讯飞语记APP): \n  https://bjb.openstorage.cn/v1/iflytek/apkdownload/official/VoiceNote_1291.apk\n"
            + "2、设置讯飞语记为默认引擎：设置->语言和输入法->文字转语音(TTS)输出->讯飞语记\n"
            + "3、听到输入播报内容表示测试成功";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tts_test_activity);
        this.logView = findViewById(R.id.log);
        this.speakText = findViewById(R.id.speakText);
        addLog(hint);

        // The callbacks fire after engine init completes, so their log line lands above the hint.
        TTS.onCreate(this, new TTS.OnInitListener() {
            @Override
            public void onSucceed() {
                addLog("初始化成功");
            }

            @Override
            public void onError(int code, String msg) {
                addLog("初始化失败：" + msg);
            }
        });
    }

    public void stop(View view) {
        TTS.stop();
    }

    public void speak(View view) {
        String text = speakText.getText().toString();
        // TTS.speak only ignores null, so an empty string is stopped here and the user is prompted
        // instead.
        if (text == null || text.equals("")) {
            addLog("请输入文本转语音内容");
            speakText.requestFocus();
        } else {
            TTS.speak(text);
        }
    }

    public void speakAdd(View view) {
        String text = speakText.getText().toString();
        if (text == null || text.equals("")) {
            addLog("请输入文本转语音内容");
            speakText.requestFocus();
        } else {
            // Same check as speak, but the text is queued behind current speech.
            TTS.speakAdd(text);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // TTS keeps this activity as its context, so shutting down here also drops that reference.
        TTS.onDestroy();
    }

    private void addLog(String log) {

        // Newest entry goes on top: logging "A" then "B" gives "B\n\nA\n\n".
        logView.setText(log + "\n\n" + logView.getText().toString());
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

    // 点击log区域隐藏键盘
    public void clickLog(View view) {
        hideKeyboard(view);
    }

    public void exit(View view) {
        // Finishing leads to onDestroy, which releases the engine.
        finish();
    }
}
