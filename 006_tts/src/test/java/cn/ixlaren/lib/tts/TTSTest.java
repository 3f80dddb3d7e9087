/*
 * A Robolectric test runs the static TTS helper through a full cycle against the shadow engine:
 * create it, fire a successful init, speak, stop and shut down. It checks that init picked
 * simplified Chinese and that speak uses flush mode.
 */
package cn.ixlaren.lib.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TTSTest {

    @Test
    public void speaksChineseThenStopsAndShutsDown() {
        // This must be registered before onCreate so that init can select the Chinese voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        TTS.onCreate(RuntimeEnvironment.getApplication());
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadow = shadowOf(engine);
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.SIMPLIFIED_CHINESE, shadow.getCurrentLanguage());

        TTS.speak("你好");
        assertEquals("你好", shadow.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadow.getQueueMode());

        TTS.stop();
        assertTrue(shadow.isStopped());

        TTS.onDestroy();
        assertTrue(shadow.isShutdown());
        // This call comes after shutdown, so it must not reach the engine, and the last spoken
        // text stays the same.
        TTS.speak("再见");
        assertEquals("你好", shadow.getLastSpokenText());
    }
}
