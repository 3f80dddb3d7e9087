/*
 * Robolectric tests drive the static TTS helper and the TTSTestActivity screen against the shadow
 * TextToSpeech engine, which records the last spoken text, the queue mode, and whether stop and
 * shutdown were called. Each test first creates an engine, either through TTS.onCreate or through
 * activity setup. It then fires that engine's init callback by hand before checking the log text
 * or the recorded speech. The tests that need a Chinese voice register its availability before the
 * engine is created.
 */
package cn.ixlaren.lib.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TTSTest {

    @After
    public void tearDown() {
        // TTS is used only through static calls, so shutting it down after every test keeps one
        // test's engine from leaking into the next.
        TTS.onDestroy();
    }

    /**
     * Picks the most recently created engine, so it must run after TTS.onCreate or activity setup
     * has built one. It then reports a successful init to the listener the engine was given.
     */
    private static ShadowTextToSpeech initEngine() {
        ShadowTextToSpeech shadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadow;
    }

    @Test
    public void ttsSpeaksQueuesStopsAndShutsDown() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this registration, init reports that the language is unavailable, as the last
        // test shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        TTS.onCreate(app);
        ShadowTextToSpeech shadow = initEngine();
        assertTrue(ShadowLog.getLogsForTag("TTS").get(0).msg.contains("初始化成功"));

        TTS.speak("一");
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadow.getQueueMode());
        // The same engine switches from flush mode to add mode, showing that speakAdd queues
        // behind earlier speech instead of replacing it.
        TTS.speakAdd("二");
        assertEquals("二", shadow.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, shadow.getQueueMode());
        TTS.stop();
        assertTrue(shadow.isStopped());

        TTS.onDestroy();
        assertTrue(shadow.isShutdown());
        // After shutdown the text never reaches the engine, so the last spoken text is still the
        // earlier one.
        TTS.speakAdd("三");
        assertEquals("二", shadow.getLastSpokenText());
    }

    @Test
    public void screenLogsInitSpeaksQueuesStopsHidesKeyboardOpensSettingsAndExits() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        // setup() runs the activity through create, start and resume, which builds the engine
        // before initEngine looks it up.
        ActivityController<TTSTestActivity> controller = Robolectric.buildActivity(TTSTestActivity.class).setup();
        TTSTestActivity activity = controller.get();
        TextView log = activity.findViewById(R.id.log);
        assertTrue(log.getText().toString().startsWith("测试前请确保以下操作完成"));
        ShadowTextToSpeech shadow = initEngine();
        // Before init the log starts with the instructions; after init it starts with the success
        // message, so the newest message is placed first.
        assertTrue(log.getText().toString().startsWith("初始化成功"));

        ((EditText) activity.findViewById(R.id.speakText)).setText("你好");
        activity.findViewById(R.id.speak).performClick();
        assertEquals("你好", shadow.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadow.getQueueMode());
        activity.findViewById(R.id.speakAdd).performClick();
        assertEquals(TextToSpeech.QUEUE_ADD, shadow.getQueueMode());
        activity.findViewById(R.id.stop).performClick();
        assertTrue(shadow.isStopped());

        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        imm.showSoftInput(activity.findViewById(R.id.speakText), 0);
        // Tapping the log hides a keyboard that was just shown for the input.
        log.performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        TTS.jumpSettingTTS(activity);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
        // Destroying the activity shuts the engine down, which the exit click alone does not
        // prove.
        controller.pause().stop().destroy();
        assertTrue(shadow.isShutdown());
    }

    @Test
    public void emptyTextIsLoggedAndFocusesTheInput() {
        TTSTestActivity activity = Robolectric.buildActivity(TTSTestActivity.class).setup().get();
        ShadowTextToSpeech shadow = initEngine();
        EditText input = activity.findViewById(R.id.speakText);
        // Focus is moved away first, so that the input being focused afterwards shows that the
        // click put it there.
        activity.findViewById(R.id.log).requestFocus();

        activity.findViewById(R.id.speakAdd).performClick();
        TextView log = activity.findViewById(R.id.log);
        assertTrue(log.getText().toString().startsWith("请输入文本转语音内容"));
        assertTrue(input.isFocused());
        assertNull(shadow.getLastSpokenText());
    }

    @Test
    public void missingChineseVoiceOrEngineReportsError() {
        TTSTestActivity activity = Robolectric.buildActivity(TTSTestActivity.class).setup().get();
        initEngine();
        TextView log = activity.findViewById(R.id.log);
        assertTrue(log.getText().toString().startsWith("初始化失败：语言不可用"));

        TTSTestActivity noEngine = Robolectric.buildActivity(TTSTestActivity.class).setup().get();
        // The second activity built the newest engine, so this reports the init failure to that
        // engine only.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        log = noEngine.findViewById(R.id.log);
        assertTrue(log.getText().toString().startsWith("初始化失败：语音引擎不可用"));
    }
}
