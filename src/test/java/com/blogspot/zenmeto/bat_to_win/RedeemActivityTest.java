/*
 * Opens RedeemActivity directly with an explicit intent and checks its two flows. Pressing redeem
 * leaves the entry field up until the ad's close callback runs on the main looper, after which the
 * fields give way to a rate-us prompt. The rate button starts a store intent and finishes the
 * activity, falling back to a web page when no store app can take the intent.
 */
package com.blogspot.zenmeto.bat_to_win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedeemActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private RedeemActivity open() {
        // setup() takes the activity through creation to resumed, so the initial visibilities can
        // be checked at once.
        return Robolectric.buildActivity(RedeemActivity.class, new Intent(app, RedeemActivity.class)).setup().get();
    }

    private static int visibility(RedeemActivity redeem, int id) {
        return redeem.findViewById(id).getVisibility();
    }

    @Test
    public void redeemingShowsTheRateUsPromptOnceTheAdCloses() {
        RedeemActivity redeem = open();
        assertEquals(View.VISIBLE, visibility(redeem, R.id.redeem));
        assertEquals(View.INVISIBLE, visibility(redeem, R.id.rate_button));

        redeem.findViewById(R.id.redeem).performClick();
        // The swap waits for the ad close posted to the main looper, so the field is still shown
        // here.
        assertEquals(View.VISIBLE, visibility(redeem, R.id.editText));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, visibility(redeem, R.id.redeem));
        assertEquals(View.INVISIBLE, visibility(redeem, R.id.editText));
        assertEquals(View.INVISIBLE, visibility(redeem, R.id.editText2));
        assertEquals(View.VISIBLE, visibility(redeem, R.id.rate_us_text));
        assertEquals(View.VISIBLE, visibility(redeem, R.id.rate_button));
    }

    @Test
    public void rateUsOpensTheStoreAppAndCloses() {
        RedeemActivity redeem = open();
        redeem.findViewById(R.id.rate_button).performClick();
        // Activity checks are off by default, so the store-app intent is recorded as started even
        // with nothing installed to handle it.
        Intent market = shadowOf(redeem).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.blogspot.zenmeto.bat_to_win"), market.getData());
        assertTrue(redeem.isFinishing());
    }

    @Test
    public void rateUsFallsBackToTheStoreWebPage() {
        String page = "http://play.google.com/store/apps/details?id=com.blogspot.zenmeto.bat_to_win";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With only a browser registered for the page and checks on, starting the store-app intent
        // throws, so the web page intent is the one that starts.
        shadowOf(app).checkActivities(true);

        RedeemActivity redeem = open();
        redeem.findViewById(R.id.rate_button).performClick();
        assertEquals(Uri.parse(page), shadowOf(redeem).getNextStartedActivity().getData());
        assertTrue(redeem.isFinishing());
    }
}
