/*
 * Collects a phone number and email for a redeem request, behind an interstitial ad. The redeem
 * button appears only once the ad has loaded. Tapping it shows the ad, and when the ad closes the
 * form is hidden and a rate prompt is shown. The rate button opens this app's store listing and
 * then finishes the activity.
 */
package com.blogspot.zenmeto.bat_to_win;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class RedeemActivity extends AppCompatActivity {
    EditText phoneNumber, emailId;
    private InterstitialAd interstitialAd;
    AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);

        phoneNumber = findViewById(R.id.editText);
        emailId = findViewById(R.id.editText2);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adViewRedeem);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());

        redeem_button_visible();
    }

    /**
     * The ad's only listener at first; it reveals the redeem button when loading finishes.
     */
    public void redeem_button_visible() {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Button tap_button = findViewById(R.id.redeem);
                tap_button.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Click handler from the layout; the close listener is armed right after the ad is shown.
     */
    public void redeem_button(View view) {
        interstitialAd.show();
        redeem_button_invisible();
    }

    /**
     * Replaces the loaded listener, so closing the ad swaps the form for the rate prompt.
     */
    public void redeem_button_invisible() {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Button tap_button = findViewById(R.id.redeem);
                tap_button.setVisibility(View.INVISIBLE);
                phoneNumber.setVisibility(View.INVISIBLE);
                emailId.setVisibility(View.INVISIBLE);

                Button rateButton = findViewById(R.id.rate_button);
                TextView rateUsText = findViewById(R.id.rate_us_text);
                rateButton.setVisibility(View.VISIBLE);
                rateUsText.setVisibility(View.VISIBLE);
            }
        });
    }

    public void rateUs(View view) {
        final String appPackageName = getPackageName();
        try {
            // The market scheme opens the store app. If no app handles it, the web listing is
            // opened instead, and in either case the activity finishes.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        finish();
    }
}
