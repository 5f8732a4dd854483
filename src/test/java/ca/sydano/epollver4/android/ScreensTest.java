/*
 * Robolectric tests of the full-screen flows the Controller starts: the screen saver, the winner
 * screen and the setting screen. Each test first reaches a logged-in form list or login screen
 * through the base class and calls a Controller method that starts an activity. It then builds
 * that activity from its intent with build() and feeds it touches. screenSaverTimerCounter on the
 * Controller is the shared state here: timer ticks raise it, and touches on these screens set it
 * back to 0.
 */
package ca.sydano.epollver4.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Controller.Controller;
import Controller.Global;

import Model.Enum.FormType;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ScreensTest extends AppTestBase {

    /**
     * A bare ACTION_DOWN at (x, y) with no meta state. The tests touch (5, 5) or (10, 10) for the
     * top-left corner and (500, 500) for a point away from it.
     */
    private static MotionEvent touch(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    /**
     * Checks that the intent targets the expected class before building, so a wrong screen fails
     * here; setup() runs create, start and resume.
     */
    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void screenSaverComesAfterIdleTimeAndATouchLeavesIt() throws Exception {
        FormListActivity formList = loginWithDownloadedForms();
        Global.ScreenSaverTime = 6;
        Controller controller = Global.Controller();
        // Two ticks, then a touch that must bring the counter back to 0; the three later ticks
        // alone must then reach ScreenSaverTime 6 and start the saver.
        controller.CheckScreenSaverTimerCounter();
        controller.CheckScreenSaverTimerCounter();
        formList.dispatchTouchEvent(touch(5, 5));
        assertEquals(0, controller.screenSaverTimerCounter);
        controller.CheckScreenSaverTimerCounter();
        controller.CheckScreenSaverTimerCounter();
        controller.CheckScreenSaverTimerCounter();

        ScreenSaverActivity saver = build(ScreenSaverActivity.class, nextStarted(formList));
        // The saver shows its image as the layout background and also keeps it in
        // Global.ScreenSaverCache.
        assertNotNull(saver.findViewById(R.id.screenSaverLayoutid).getBackground());
        assertNotNull(Global.ScreenSaverCache);
        // A touch away from the top-left corner closes the saver; with the two downloaded forms,
        // it returns to the form list.
        saver.onTouchEvent(touch(500, 500));
        assertTrue(saver.isFinishing());
        assertEquals(FormListActivity.class.getName(), nextStarted(formList).getComponent().getClassName());

        // With one form, a touch opens its entry.
        Global.HaveLicense = true;
        // With a licence and ActiveUserFormList cut to its first entry, the same touch opens that
        // form's entry screen instead of the list.
        Global.ActiveUserFormList = new ArrayList<>(Global.ActiveUserFormList.subList(0, 1));
        controller.ShowScreenSaverNow();
        build(ScreenSaverActivity.class, nextStarted(formList)).onTouchEvent(touch(500, 500));
        assertEquals(EntryActivity.class.getName(), nextStarted(formList).getComponent().getClassName());

        // More than ten taps top-left: the form list with its action bar.
        controller.ShowScreenSaverNow();
        saver = build(ScreenSaverActivity.class, nextStarted(formList));
        // Eleven taps at (10, 10) pass the more-than-ten count; the list then opens with
        // HideFormListActionbar false.
        for (int i = 0; i < 11; i++)
            saver.onTouchEvent(touch(10, 10));
        assertFalse(Global.HideFormListActionbar);
        assertEquals(FormListActivity.class.getName(), nextStarted(formList).getComponent().getClassName());
    }

    @Test
    public void winnerScreenShowsCodeAndATouchGoesToScreenSaver() throws Exception {
        FormListActivity formList = loginToFormList("ali", "ali123");
        Global.Controller().TryToSendRecive();
        // The host's player plays any sound: R.raw.winner is given a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the MediaPlayer the winner screen makes, so playback can be
        // checked after the activity is built.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Global.WinnerCode = 4711;
        // CheckWinner starts the winner screen for the non-zero code and sets WinnerCode back to
        // 0.
        Global.Controller().CheckWinner();
        assertEquals(0, Global.WinnerCode);

        WinnerActivity winner = build(WinnerActivity.class, nextStarted(formList));
        // The code appears as plain text: 4711 gives "4711".
        assertEquals("4711", ((android.widget.TextView) winner.findViewById(R.id.winnerCodeTextView)).getText().toString());
        assertNotNull(winner.findViewById(R.id.winnerLayoutid).getBackground());
        assertTrue(Global.WinnerIsShow);
        assertTrue(player[0].isPlaying());
        // A touch clears WinnerIsShow, finishes the winner screen and moves on to the screen saver
        // rather than the list.
        winner.onTouchEvent(touch(500, 500));
        assertFalse(Global.WinnerIsShow);
        assertTrue(winner.isFinishing());
        assertEquals(ScreenSaverActivity.class.getName(), nextStarted(formList).getComponent().getClassName());
    }

    @Test
    public void settingScreenOpensAndTouchesResetTheScreenSaverCounter() throws Exception {
        LoginActivity login = startApp();
        // ActivityShow with FormType.Setting starts SettingActivity from the given activity; a
        // touch there resets a counter of 4 to 0, just as on the form list.
        Global.Controller().ActivityShow(FormType.Setting, login);
        SettingActivity setting = build(SettingActivity.class, nextStarted(login));
        Global.Controller().screenSaverTimerCounter = 4;
        setting.dispatchTouchEvent(touch(5, 5));
        assertEquals(0, Global.Controller().screenSaverTimerCounter);
    }
}
