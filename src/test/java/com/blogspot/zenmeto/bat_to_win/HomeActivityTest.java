/*
 * Drives the launcher activity under Robolectric, seeding and reading the "LastScore" preferences
 * to check the counters it restores and saves. Helpers share the app and prefs fields:
 * launchWithSaved writes the four string counters before launching, and batOneBall plays one ball
 * and then asserts whichever rule fits the drawn result. The interstitial ad used here posts its
 * load and close callbacks to the main looper. Tests therefore step that looper, with runOneTask
 * for just the close or idle for everything queued, to see the state before and after an ad.
 * Dialogs are found as ShadowDialog's latest dialog and checked by their headline and body
 * strings.
 */
package com.blogspot.zenmeto.bat_to_win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened on the same application context the activity runs in, so values committed here are
     * present when it starts and values it saves can be read back after play.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("LastScore", Context.MODE_PRIVATE);

    /** Starts the activity that the manifest's launcher entry names, as Android would. */
    private HomeActivity launch() throws Exception {
        // Resolving the class through the launch intent makes the test depend on the manifest's
        // launcher entry, and the cast below throws if that entry names another activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through creation to a resumed, visible state, so any
        // first-launch dialog is already showing on return.
        return (HomeActivity) Robolectric.buildActivity(type, launcher).setup().get();
    }

    /**
     * Every counter is stored as a string, as savedNumber expects. rawBalance is the stored
     * balance, and the screen shows it divided by ten. commit() writes synchronously, so the
     * values are in place before launch() reads them.
     */
    private HomeActivity launchWithSaved(String score, String lives, String rawBalance, String redeems) throws Exception {
        prefs.edit().putString("scoreData", score).putString("lifeData", lives)
                .putString("nowBalanceData", rawBalance).putString("redeemNumber", redeems).commit();
        return launch();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including ad callbacks and anything those
        // callbacks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int number(TextView view) {
        return Integer.parseInt(view.getText().toString());
    }

    private int savedNumber(String key) {
        // The "N/A" default makes a missing key fail with NumberFormatException rather than read
        // as zero.
        return Integer.parseInt(prefs.getString(key, "N/A"));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Fails unless the most recent dialog is still showing and its two text views hold exactly the
     * given string resources, then returns it so the caller can press its button.
     */
    private static Dialog latestDialogWith(int headline, int body) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(headline), ((TextView) dialog.findViewById(R.id.info_headline)).getText().toString());
        assertEquals(dialog.getContext().getString(body), ((TextView) dialog.findViewById(R.id.info_body)).getText().toString());
        return dialog;
    }

    /** Presses the bat button and lets its ad close: the ball is played and the next ad is still loading. */
    private static void batUntilTheAdCloses(HomeActivity home) {
        home.findViewById(R.id.bat_button).performClick();
        // Runs only the next queued task, the close posted by show(), so anything the close
        // handler queues, such as the next ad load, stays pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Bats one ball through the bat button and its ad, and checks the rule that matches the draw. */
    private String batOneBall(HomeActivity home) {
        // Snapshot of the counters before the ball; every later assertion compares against these.
        int lives = number(home.remainingLifeText), score = number(home.score), total = number(home.totalRun);
        int raw = savedNumber("nowBalanceData");
        // Kept so that a new dialog can be detected by identity after the ball, without relying on
        // dialog counts.
        Dialog before = ShadowDialog.getLatestDialog();
        View bat = home.findViewById(R.id.bat_button);
        // Clearing the animation first means the assertNotNull below proves that this ball started
        // a fresh one.
        home.animationWindow.setAnimation(null);
        batUntilTheAdCloses(home);
        assertEquals(View.INVISIBLE, bat.getVisibility());
        assertEquals(View.VISIBLE, home.loadNextBall.getVisibility());
        assertNotNull(home.animationWindow.getAnimation());
        // Once the queued work has run, the bat must be back and the loading indicator hidden,
        // whatever the draw was.
        idle();
        assertEquals(View.VISIBLE, bat.getVisibility());
        assertEquals(View.INVISIBLE, home.loadNextBall.getVisibility());
        String drawn = home.nowRun.getText().toString();
        boolean lowLifeOpened = ShadowDialog.getLatestDialog() != before;
        if (lowLifeOpened) {
            latestDialogWith(R.string.lowLife, R.string.invite_earn_life_text);
        }
        // With no lives, no ball counts: life, score and balance stay unchanged and the low-life
        // dialog must open.
        if (lives < 1) {
            assertTrue(lowLifeOpened);
            assertEquals(lives, savedNumber("lifeData"));
            assertEquals(score, number(home.score));
            assertEquals(raw, savedNumber("nowBalanceData"));
            return "NO LIFE";
        }
        // An out costs one life and no runs. The low-life dialog opens only when it takes the last
        // one, e.g. lives 1 becomes 0.
        if (drawn.equals("OUT")) {
            assertEquals(lives - 1, number(home.remainingLifeText));
            assertEquals(lives - 1, savedNumber("lifeData"));
            assertEquals("0", home.balloonText1.getText().toString());
            assertEquals(score, number(home.score));
            assertEquals(raw, savedNumber("nowBalanceData"));
            assertEquals(lives == 1, lowLifeOpened);
        } else {
            int runs = Integer.parseInt(drawn);
            // Only these run values may be drawn; 5 or any other number fails with the drawn text
            // as the message.
            assertTrue(drawn, Arrays.asList(0, 1, 2, 3, 4, 6).contains(runs));
            assertEquals(score + runs, number(home.score));
            assertEquals(score + runs, savedNumber("scoreData"));
            assertEquals(total + runs, number(home.totalRun));
            assertEquals(raw + runs, savedNumber("nowBalanceData"));
            // The shown balance uses integer division, e.g. raw 200 plus 4 runs is 204, shown as
            // 20.
            assertEquals((raw + runs) / 10, number(home.nowBalanceRedeem));
            assertEquals(lives, savedNumber("lifeData"));
            assertEquals(drawn, home.balloonText3.getText().toString());
            assertFalse(lowLifeOpened);
        }
        return drawn;
    }

    /** A dialog used while the next ball's ad loads must not keep the bat button from coming back. */
    private static void assertBatComesBackWhenTheAdLoads(HomeActivity home) {
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.bat_button).getVisibility());
    }

    /**
     * lives is the count before the invite. The share must be a send aimed at one messaging
     * package and carry text that includes this app's package id.
     */
    private void assertSharedWithOneMoreLife(HomeActivity home, int lives) {
        assertEquals(lives + 1, number(home.remainingLifeText));
        assertEquals(lives + 1, savedNumber("lifeData"));
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.blogspot.zenmeto.bat_to_win"));
    }

    @Test
    public void firstLaunchGrantsTheJoiningBonus() throws Exception {
        // No counters are saved yet, so the welcome dialog opens and the defaults are written.
        HomeActivity home = launch();
        Dialog dialog = latestDialogWith(R.string.thankYou, R.string.thankYouText);
        assertEquals("0", home.score.getText().toString());
        assertEquals("100", home.remainingLifeText.getText().toString());
        assertEquals("0", home.redeemNumberTextView.getText().toString());
        // The shown balance 20 is the saved raw 200 divided by ten.
        assertEquals("20", home.nowBalanceRedeem.getText().toString());
        assertEquals(0, savedNumber("scoreData"));
        assertEquals(100, savedNumber("lifeData"));
        assertEquals(200, savedNumber("nowBalanceData"));
        assertEquals(0, savedNumber("redeemNumber"));
        click(dialog, R.id.dialogButton);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void laterLaunchRestoresTheSavedCounters() throws Exception {
        // Raw 2015 is shown as 201 through integer division.
        HomeActivity home = launchWithSaved("57", "8", "2015", "1");
        // Saved counters mean this is not a first launch, so no welcome dialog may open.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("57", home.score.getText().toString());
        assertEquals("8", home.remainingLifeText.getText().toString());
        assertEquals("201", home.nowBalanceRedeem.getText().toString());
        assertEquals("1", home.redeemNumberTextView.getText().toString());
    }

    @Test
    public void battingScoresRunsOrAnOutAndTheBatButtonComesBack() throws Exception {
        HomeActivity home = launch();
        boolean sawRuns = false, sawOut = false;
        // Draws are random, so the loop is capped at 300 balls; the assertion after it fails if
        // either outcome never came up within that cap.
        for (int ball = 0; ball < 300 && !(sawRuns && sawOut); ball++) {
            String drawn = batOneBall(home);
            sawOut |= drawn.equals("OUT");
            sawRuns |= !drawn.equals("OUT");
        }
        assertTrue(sawRuns && sawOut);
    }

    @Test
    public void theOutThatTakesTheLastLifeOpensTheLowLifeDialogAndInviteGivesOneBack() throws Exception {
        // One life: runs leave it untouched, so the loop ends on the out that takes it, and the
        // next ball then finds zero lives.
        HomeActivity home = launchWithSaved("0", "1", "200", "0");
        while (!batOneBall(home).equals("OUT")) {
            // runs leave the last life alone
        }
        assertEquals("NO LIFE", batOneBall(home));

        click(latestDialogWith(R.string.lowLife, R.string.invite_earn_life_text), R.id.dialogButton);
        // While an ad is loaded, the share waits for that ad to close. Idling runs the close,
        // after which the share starts and one life is added.
        assertNull(shadowOf(home).getNextStartedActivity());
        idle();
        assertSharedWithOneMoreLife(home, 0);
    }

    @Test
    public void lowLifeInviteWithNoAdLoadedSharesAtOnce() throws Exception {
        HomeActivity home = launchWithSaved("0", "0", "200", "0");
        // Zero lives means the ball opens the low-life dialog. The ad already closed and the next
        // one is still pending, so no ad is loaded when invite is pressed.
        batUntilTheAdCloses(home);
        click(latestDialogWith(R.string.lowLife, R.string.invite_earn_life_text), R.id.dialogButton);
        assertSharedWithOneMoreLife(home, 0);
        assertBatComesBackWhenTheAdLoads(home);
    }

    @Test
    public void inviteAndKeepPlayingWithNoAdLoaded() throws Exception {
        HomeActivity home = launchWithSaved("0", "5", "200", "0");
        batUntilTheAdCloses(home);
        int lives = number(home.remainingLifeText);
        click(home, R.id.info_invite);
        click(latestDialogWith(R.string.invite, R.string.invite_earn_life_text), R.id.dialogButton);
        assertSharedWithOneMoreLife(home, lives);
        // Raw 200 plus at most 6 runs is shown as at most 20, far below the redeem threshold.
        click(home, R.id.info_redeem);
        click(latestDialogWith(R.string.needMoreBalance, R.string.needMoreRunText), R.id.dialogButton);
        assertBatComesBackWhenTheAdLoads(home);
    }

    @Test
    public void inviteWithoutWhatsAppSharesThroughAnotherApp() throws Exception {
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "messages";
        messages.activityInfo.name = "Messages";
        // Registers one app able to send plain text. checkActivities(true) then makes starting an
        // intent that nothing resolves throw, so a share aimed at the missing package cannot start
        // and only the one without a package can.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);
        shadowOf(app).checkActivities(true);

        HomeActivity home = launchWithSaved("0", "5", "200", "0");
        batUntilTheAdCloses(home);
        click(home, R.id.info_invite);
        click(latestDialogWith(R.string.invite, R.string.invite_earn_life_text), R.id.dialogButton);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNull(share.getPackage());
    }

    @Test
    public void redeemCheckNeedsMoreThan200Shown() throws Exception {
        // Raw 2009 is shown as 200, which does not pass the redeem check; one more raw run would.
        HomeActivity home = launchWithSaved("0", "5", "2009", "0");
        click(home, R.id.info_redeem);
        Dialog dialog = latestDialogWith(R.string.needMoreBalance, R.string.needMoreRunText);
        click(dialog, R.id.dialogButton);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void redeemTakes2000AndOpensTheRedeemScreenOnceTheAdCloses() throws Exception {
        // Raw 4100 is shown as 410. Redeeming takes 2000 raw, leaving 2100, shown as 210, and
        // raises the redeem count to 1.
        HomeActivity home = launchWithSaved("0", "5", "4100", "0");
        click(home, R.id.info_redeem);
        click(latestDialogWith(R.string.redeem, R.string.redeem_text), R.id.dialogButton);
        assertEquals(2100, savedNumber("nowBalanceData"));
        assertEquals(1, savedNumber("redeemNumber"));
        assertEquals("210", home.nowBalanceRedeem.getText().toString());
        assertEquals("1", home.redeemNumberTextView.getText().toString());
        // The redeem screen waits for the shown ad to close, so nothing has started until the
        // looper runs.
        assertNull(shadowOf(home).getNextStartedActivity());
        idle();
        assertEquals(RedeemActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Still over 200 shown, but the earlier redeem comes first.
        click(home, R.id.info_redeem);
        latestDialogWith(R.string.needMoreBalance, R.string.sorryRedeemText);
    }

    @Test
    public void redeemWithNoAdLoadedOpensTheRedeemScreenAtOnce() throws Exception {
        // Raw 2010 is the smallest value shown above 200. The ball played next may add runs, so
        // raw is read again afterwards.
        HomeActivity home = launchWithSaved("0", "5", "2010", "0");
        batUntilTheAdCloses(home);
        int raw = savedNumber("nowBalanceData");
        click(home, R.id.info_redeem);
        click(latestDialogWith(R.string.redeem, R.string.redeem_text), R.id.dialogButton);
        assertEquals(raw - 2000, savedNumber("nowBalanceData"));
        assertEquals(RedeemActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.info_redeem);
        click(latestDialogWith(R.string.needMoreBalance, R.string.sorryRedeemText), R.id.dialogButton);
        assertBatComesBackWhenTheAdLoads(home);
    }
}
