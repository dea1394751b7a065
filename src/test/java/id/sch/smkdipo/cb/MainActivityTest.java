/*
 * Robolectric tests that launch MainActivity through the package's launcher intent and check that
 * it behaves as a locked exam browser. The setup method builds the activity and keeps its
 * controller, the activity and its only WebView in fields that every test then drives. Tests run
 * pause/resume cycles or send key events, then read the last JavaScript the WebView evaluated.
 * This shows the leave-count reaction: a warning on the first two leaves and a forced submit from
 * the third on.
 */
package id.sch.smkdipo.cb;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startFromLauncher() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("id.sch.smkdipo.cb");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content root must hold exactly one child, so the cast below is sure to pick up the
        // WebView and not some other view.
        assertEquals(1, content.getChildCount());
        webView = (WebView) content.getChildAt(0);
    }

    /**
     * Only the most recent script can be read, so each assertion must follow the event it checks
     * before any other event fires.
     */
    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Sends a full press but returns only the key-down result, since that is where the activity
     * reports whether it consumed the key.
     */
    private boolean press(int keyCode) {
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return down;
    }

    @Test
    public void startsFullscreenAndSecureOnTheExamSite() {
        int flags = activity.getWindow().getAttributes().flags;
        // Masking with the two flags ignores any other window flags, so only fullscreen and secure
        // are checked.
        assertEquals(FLAG_FULLSCREEN | FLAG_SECURE, flags & (FLAG_FULLSCREEN | FLAG_SECURE));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.supportZoom());
        assertTrue(settings.getUserAgentString().endsWith(" CBT_DIRA"));
        assertEquals("https://exam.school.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksStayInTheWebViewAndLogoutResetsTheCount() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://exam.school.example/soal/2"));
        assertEquals("https://exam.school.example/soal/2", shadowOf(webView).getLastLoadedUrl());

        // Two leave-and-return cycles raise the count before the logout link. The single pause
        // after it still gives showWarning(1), which proves the count was reset to zero.
        controller.pause().resume().pause().resume();
        client.shouldOverrideUrlLoading(webView, "https://exam.school.example/logout");
        controller.pause();
        assertEquals("showWarning(1);", lastScript());
    }

    @Test
    public void leavingTheAppWarnsThenSubmitsFromTheThirdTime() {
        controller.pause();
        assertEquals("showWarning(1);", lastScript());
        controller.resume().pause();
        assertEquals("showWarning(2);", lastScript());
        controller.resume().pause();
        assertEquals("forced_submit();", lastScript());
        // A fourth leave still yields forced_submit, so the submit repeats rather than stopping
        // after the third time.
        controller.resume().pause();
        assertEquals("forced_submit();", lastScript());
    }

    @Test
    public void backCountsTheSameWayAndNeverClosesTheExam() {
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("showWarning(1);", lastScript());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("showWarning(2);", lastScript());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("forced_submit();", lastScript());
        // Back presses count as leaves but must not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recentAppsKeyIsConsumedAndCountedButOtherKeysAreNot() {
        // Volume up is not consumed and returns false, while app switch is consumed and counted as
        // the first leave.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(press(KeyEvent.KEYCODE_APP_SWITCH));
        assertEquals("showWarning(1);", lastScript());
    }
}
