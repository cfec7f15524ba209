/*
 * Runs ZentetroView through a full question-and-answer round trip in a Robolectric activity, with
 * the service and speech-to-text endpoints pointed at a VoiceServiceStandIn through system
 * properties. setUp writes the menu DB and grants the microphone permission before any view
 * exists. tearDown clears the SDK engine and stops the service, so no engine or server carries
 * over between tests. Each test builds the activity, attaches the view and its fragment manager,
 * calls launch() and then polls with waitFor. Meanwhile, engine result codes collect in codes and
 * screen answers collect in answers.
 */
package com.zentetro.sdk.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zentetro.sdk.R;
import com.zentetro.sdk.ZentetroSDK;
import com.zentetro.sdk.core.ZentetroEngine;
import com.zentetro.sdk.project.db.DBHelperTest;
import com.zentetro.standin.VoiceServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ZentetroViewTest {
    private VoiceServiceStandIn service;
    private AppCompatActivity activity;
    private final List<String> answers = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        service = new VoiceServiceStandIn();
        // Both endpoints are read from system properties, so they are set here before any view or
        // engine is created.
        System.setProperty("zentetro.serviceUrl", service.url());
        System.setProperty("zentetro.sttUrl", service.url());
        DBHelperTest.createMenuDb(RuntimeEnvironment.getApplication());
        // Granting RECORD_AUDIO on the shadow application makes the view's permission check pass,
        // so recording can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        ZentetroSDK.getInstance().clearEngine();
        service.stop();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 seconds, idling the main looper each round
     * so results posted from worker threads are delivered. The final idle runs work posted after
     * the condition became true. On timeout it returns quietly and leaves failure to the
     * assertions.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchListensAndAnswersSpokenAndTypedQuestions() throws Exception {
        // Sets the text the service returns as the transcription of the next recording.
        service.heard("잔고 보여줘");
        org.robolectric.android.controller.ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class);
        activity = controller.get();
        // The theme is set between get() and setup() because AppCompatActivity needs an AppCompat
        // theme when it is created.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        controller.setup();
        ZentetroView view = new ZentetroView(activity);
        activity.setContentView(view);
        view.setFragmentManager(activity.getSupportFragmentManager());
        view.setResultListener((screenName, screenKey, screenType, keyword) -> answers.add(screenName + "/" + screenType + "/" + keyword));
        view.launch();
        // The callback is added after launch(), so the 1004 assertion relies on the upload result
        // arriving only after this registration.
        ZentetroSDK.getInstance().addCallBack(new ZentetroEngine.Callback() {
            @Override
            public void onResult(int resultCode, Object data) {
                codes.add(resultCode);
            }
        });
        // Waits until an answer has reached the view's result listener and the DB upload has also
        // reached the service.
        waitFor(() -> !answers.isEmpty() && service.uploadedBytes > 0);

        // The menu DB version was unknown to the service, so the DB was uploaded (1004) and the
        // engine started listening; the recording went to STT and its text to NLP.
        assertTrue(codes.toString(), codes.contains(1004));
        // The service must have received exactly 96,000 bytes of audio.
        assertEquals(16000 * 3 * 2, service.audioBytes);
        assertEquals("잔고/MENU/잔고 보여줘", answers.get(0));
        TextView utterance = activity.findViewById(R.id.utterance);
        assertEquals("잔고 보여줘", utterance.getText().toString());
        // After an answer, the mic button is enabled again for the next question.
        assertTrue(activity.findViewById(R.id.btn_main_mic).isEnabled());

        // A typed question takes the same way from the utterance on.
        ZentetroSDK.getInstance().getEngine().onAPIResult(ZentetroViewModel.CODE.UTTERANCE, "이체 안내해줘");
        waitFor(() -> answers.size() > 1);
        assertEquals("이체/MENU/이체 안내해줘", answers.get(1));
    }

    @Test
    public void unreachableSttEndsListeningWithNetworkError() throws Exception {
        // Only the STT endpoint is redirected, to a loopback port nothing listens on, overriding
        // the value setUp set.
        System.setProperty("zentetro.sttUrl", "http://127.0.0.1:1");
        org.robolectric.android.controller.ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class);
        activity = controller.get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        controller.setup();
        ZentetroView view = new ZentetroView(activity);
        activity.setContentView(view);
        view.setFragmentManager(activity.getSupportFragmentManager());
        view.launch();
        ZentetroSDK.getInstance().addCallBack(new ZentetroEngine.Callback() {
            @Override
            public void onResult(int resultCode, Object data) {
                codes.add(resultCode);
            }
        });
        // Waits only for 10012. After that, no answer may have reached a listener, and the
        // utterance line must show the press-button prompt again.
        waitFor(() -> codes.contains(10012));

        assertTrue(codes.toString(), codes.contains(10012));
        assertTrue(answers.isEmpty());
        TextView utterance = activity.findViewById(R.id.utterance);
        assertEquals(activity.getString(R.string.dqv_press_button), utterance.getText().toString());
    }
}
