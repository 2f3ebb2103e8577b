/*
 * Runs a batting game in which each ball is played behind an interstitial ad. The run for a ball
 * is drawn only in the ad's closed callback: a 5 counts as out and costs a life, and any other
 * value from 0 to 6 is added to the score and to a stored balance. Score, life, raw balance and
 * redeem count persist as strings in the "LastScore" preferences. The text views hold working
 * copies that are parsed back to ints between steps. The single ad's listener is swapped between
 * "loaded", which reveals the bat button, and "closed", which scores the ball or follows a
 * dialog's action. The redeem and invite dialogs reuse that same ad.
 */
package com.blogspot.zenmeto.bat_to_win;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;

public class HomeActivity extends AppCompatActivity {
    Animation downToUp;
    AdView mAdView;
    /**
     * One interstitial serves the bat button and every dialog. It keeps a single listener, so each
     * setAdListener call replaces the last one and decides what the next load or close does.
     */
    private InterstitialAd interstitialAd;
    /**
     * score is persisted across launches, while totalRun counts only this session because
     * loadScore resets it to 0 and nothing saves it. nowBalanceRedeem shows the stored balance
     * divided by 10, and the three balloon texts repeat the drawn run.
     */
    TextView score, totalRun, nowRun, remainingLifeText, nowBalanceRedeem, redeemNumberTextView, balloonText1, balloonText2, balloonText3, loadNextBall;
    /**
     * Holds the balloons; nowScore shows it for each ball and the next onAdLoaded hides it again.
     */
    ConstraintLayout animationWindow;
    LinearLayout nowRunWindow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        score = findViewById(R.id.score);
        totalRun = findViewById(R.id.totalRun);
        nowRun = findViewById(R.id.now_score);
        nowRunWindow = findViewById(R.id.now_score_LinearLayout);
        redeemNumberTextView = findViewById(R.id.redeemNumberTextView);
        loadNextBall = findViewById(R.id.loadNextBall);

        nowRun.setText(String.valueOf(0));
        remainingLifeText = findViewById(R.id.remainingLifeText);
        nowBalanceRedeem = findViewById(R.id.nowBalance);
        balloonText1 = findViewById(R.id.textView4);
        balloonText2 = findViewById(R.id.textView5);
        balloonText3 = findViewById(R.id.textView6);
        animationWindow = findViewById(R.id.constraintAnimationWindow);

        // Must run after every findViewById above, because loadScore and thankYouBonus write
        // straight into these views.
        loadScore();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adViewHome);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The bat button is revealed only by the onAdLoaded listener that bat_btn_visible installs
        // below.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        bat_btn_visible();
    }

    /**
     * Restores the saved state into the views, or seeds a first-run state through thankYouBonus
     * when no score has been saved yet.
     */
    public void loadScore() {
        totalRun.setText(String.valueOf(0));
        SharedPreferences sharedPreferences = getSharedPreferences("LastScore", MODE_PRIVATE);
        String scoreData = sharedPreferences.getString("scoreData", "N/A");
        String lifeData = sharedPreferences.getString("lifeData", "N/A");
        String nowBalanceData = sharedPreferences.getString("nowBalanceData", "N/A");
        String redeemNumber = sharedPreferences.getString("redeemNumber", "N/A");

        // A missing scoreData marks the first launch. Otherwise nowBalanceData is assumed to
        // exist, because thankYouBonus always writes all four keys together.
        if (scoreData.equals("N/A")) {
            thankYouBonus();
        } else {
            int nowBalanceInt = Integer.parseInt(nowBalanceData);
            // Integer division truncates the displayed balance, so a stored balance of 235 shows
            // as 23.
            int balanceRedeem = nowBalanceInt / 10;
            String redeemBalanceText = String.valueOf(balanceRedeem);

            nowBalanceRedeem.setText(redeemBalanceText);
            score.setText(scoreData);
            remainingLifeText.setText(lifeData);
            redeemNumberTextView.setText(redeemNumber);
        }
    }

    /**
     * Seeds the first-run state: score 0, redeem count 0, 100 lives and a stored balance of 200,
     * which displays as 20. The preferences are written before the dialog appears, so the claim
     * button only dismisses it.
     */
    public void thankYouBonus() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup);
        TextView thanks_headline = dialog.findViewById(R.id.info_headline);
        TextView thanks_note = dialog.findViewById(R.id.info_body);
        Button thanks_dialog_button = dialog.findViewById(R.id.dialogButton);

        String headline = getString(R.string.thankYou);
        String dialogBody = getString(R.string.thankYouText);

        thanks_headline.setText(headline);
        thanks_note.setText(dialogBody);
        thanks_dialog_button.setText(R.string.claim);
        score.setText(String.valueOf(0));
        redeemNumberTextView.setText(String.valueOf(0));
        remainingLifeText.setText(String.valueOf(100));


        SharedPreferences s = getSharedPreferences("LastScore", MODE_PRIVATE);
        SharedPreferences.Editor editor = s.edit();

        // These values are read back from the views that were just set, so what is stored matches
        // what is shown.
        editor.putString("scoreData", score.getText().toString());
        editor.putString("lifeData", remainingLifeText.getText().toString());
        editor.putString("nowBalanceData", String.valueOf(200));
        editor.putString("redeemNumber", redeemNumberTextView.getText().toString());

        editor.apply();

        nowBalanceRedeem.setText(String.valueOf(200 / 10));

        thanks_dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Installs the listener that, once an ad has finished loading, hides the loading text and the
     * balloons and shows the bat button.
     */
    public void bat_btn_visible() {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Button tap_button = findViewById(R.id.bat_button);
                loadNextBall.setVisibility(View.INVISIBLE);
                tap_button.setVisibility(View.VISIBLE);
                animationWindow.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Installs the listener that plays a ball after the ad closes. It reloads the ad, swaps the
     * bat button for the loading text, scores and animates the ball, and then restores the loaded
     * listener so that the button comes back with the next ad.
     */
    public void bat_btn_invisible() {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // An interstitial is shown only once, so a new request is needed before the next
                // ball.
                interstitialAd.loadAd(new AdRequest.Builder().build());
                Button tap_button = findViewById(R.id.bat_button);
                tap_button.setVisibility(View.INVISIBLE);
                loadNextBall.setVisibility(View.VISIBLE);
                nowScore();
                playAnimation();
                bat_btn_visible();
            }
        });
    }

    /**
     * Click handler wired from the layout: it shows the ad, hides the last run and arms the close
     * listener that scores the ball.
     */
    public void bat_btn(View view) {
        interstitialAd.show();
        nowRunWindow.setVisibility(View.INVISIBLE);
        bat_btn_invisible();
    }

    /**
     * Plays one ball. Lives are read from the view, and the balance is read from preferences
     * because the view only holds balance/10.
     */
    public void nowScore() {

        SharedPreferences sharedPreferences = getSharedPreferences("LastScore", MODE_PRIVATE);
        String currentBalance = sharedPreferences.getString("nowBalanceData", "N/A");

        int remainingLife = Integer.parseInt(remainingLifeText.getText().toString());
        // With no lives left, no ball is drawn and the low-life dialog is shown instead.
        if (remainingLife < 1)
            lowLife();
        else {
            animationWindow.setVisibility(View.VISIBLE);
            nowRunWindow.setVisibility(View.VISIBLE);
            Random random = new Random();
            // nextInt(7) gives a run from 0 to 6 inclusive.
            int randomScore = random.nextInt(7);

            String outScore = String.valueOf(5);
            String nullScore = String.valueOf(0);
            String randomScoreString = String.valueOf(randomScore);

            // The string comparison is the same as randomScore == 5, the out case. An out changes
            // only life and score storage; the balance and totalRun stay as they are.
            if (randomScoreString.equals(outScore)) {
                int downLife = remainingLife - 1;
                // For example, going from 1 life to 0 saves the 0 and then shows the low-life
                // dialog at once.
                if (downLife < 1) {
                    remainingLifeText.setText(String.valueOf(downLife));
                    saveScore();
                    nowRun.setText("OUT");
                    balloonText1.setText(nullScore);
                    balloonText2.setText(nullScore);
                    balloonText3.setText(nullScore);
                    lowLife();
                } else {
                    remainingLifeText.setText(String.valueOf(downLife));
                    saveScore();
                    nowRun.setText("OUT");
                    balloonText1.setText(nullScore);
                    balloonText2.setText(nullScore);
                    balloonText3.setText(nullScore);
                }
            } else {
                nowRun.setText(randomScoreString);
                balloonText1.setText(randomScoreString);
                balloonText2.setText(randomScoreString);
                balloonText3.setText(randomScoreString);

                // nowRun was just set to the drawn value, so runScore equals randomScore.
                int runScore = Integer.parseInt(nowRun.getText().toString());
                int scoreInt = Integer.parseInt(score.getText().toString());
                int totalRunInt = Integer.parseInt(totalRun.getText().toString());
                int currentBalanceInt = Integer.parseInt(currentBalance);

                // For example, with score 40, stored balance 200 and a run of 4: the score becomes
                // 44, 204 is stored, and 20 is shown.
                int updateBalance = runScore + currentBalanceInt;
                int updateBalanceShow = updateBalance / 10;


                String totalScore = String.valueOf(scoreInt + runScore);
                String totalTotalRun = String.valueOf(totalRunInt + runScore);
                String nowBalance = String.valueOf(updateBalanceShow);

                score.setText(totalScore);
                totalRun.setText(totalTotalRun);
                nowBalanceRedeem.setText(nowBalance);

                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("scoreData", score.getText().toString());
                editor.putString("lifeData", remainingLifeText.getText().toString());
                // The raw balance is stored, not the divided display value; the redeem count is
                // left unchanged.
                editor.putString("nowBalanceData", String.valueOf(updateBalance));

                editor.apply();
            }
        }
    }

    /**
     * Offers a life for sharing. A loaded ad is shown first and the share happens when it closes;
     * with no ad loaded, the share happens at once.
     */
    public void lowLife() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup);
        TextView low_life_headline = dialog.findViewById(R.id.info_headline);
        Button low_life_dialog_button = dialog.findViewById(R.id.dialogButton);
        TextView low_life_note = dialog.findViewById(R.id.info_body);

        String headline = getString(R.string.lowLife);
        String dialogBody = getString(R.string.invite_earn_life_text);

        low_life_headline.setText(headline);
        low_life_note.setText(dialogBody);
        low_life_dialog_button.setText(R.string.invite);

        low_life_dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    shareAppBtn();
                    return;
                }
                // This replaces whatever listener was set before, so closing this ad reloads it
                // and shares instead of scoring a ball.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        shareAppBtn();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Writes only score and life. Callers that change the balance or the redeem count store those
     * keys themselves.
     */
    public void saveScore() {
        SharedPreferences sharedPreferences = getSharedPreferences("LastScore", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("scoreData", score.getText().toString());
        editor.putString("lifeData", remainingLifeText.getText().toString());
        editor.apply();
    }

    /**
     * Attaches the rise animation to the balloon window, which nowScore has just made visible for
     * a scored ball.
     */
    public void playAnimation() {
        downToUp = AnimationUtils.loadAnimation(this, R.anim.down_to_up);
        animationWindow.setAnimation(downToUp);
    }

    /**
     * Click handler from the layout. A redeem count above 0 always blocks a second redeem, and
     * only then is the balance checked.
     */
    public void info_redeem_popup(View view) {
        int redeemBalance = Integer.parseInt(nowBalanceRedeem.getText().toString());
        if (Integer.parseInt(redeemNumberTextView.getText().toString()) > 0) {
            sorry_redeem_popup();
        } else if (redeemBalance > 200) {
            redeem_popup();
        } else {
            need_more_run_popup();
        }
    }

    // Open Redeem Dialog.
    public void redeem_popup() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup);
        TextView redeem_headline = dialog.findViewById(R.id.info_headline);
        TextView redeem_text = dialog.findViewById(R.id.info_body);
        Button redeem_get_button = dialog.findViewById(R.id.dialogButton);

        String headline = getString(R.string.redeem);
        String dialogBody = getString(R.string.redeem_text);

        redeem_headline.setText(headline);
        redeem_text.setText(dialogBody);
        redeem_get_button.setText(R.string.redeem);

        // Get Gift Card. //
        redeem_get_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bat_btn_invisible's listener is replaced by the one set below, so closing this
                // ad opens the redeem screen rather than scoring a ball.
                if (interstitialAd.isLoaded()) {
                    bat_btn_invisible();
                    interstitialAd.show();
                    // The deduction is made before the ad closes, so it holds even if the redeem
                    // screen is never reached.
                    updateBalance();
                    dialog.dismiss();
                } else {
                    updateBalance();
                    Intent redeem = new Intent(HomeActivity.this, RedeemActivity.class);
                    startActivity(redeem);
                    dialog.dismiss();
                    return;
                }
                // When the ad closes, the ad is reloaded, the bat button's loaded listener is
                // restored and the redeem screen opens.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        bat_btn_visible();
                        Intent redeem = new Intent(HomeActivity.this, RedeemActivity.class);
                        startActivity(redeem);
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Takes 2000 from the stored balance and sets the redeem count to 1. From then on,
     * info_redeem_popup routes to the sorry dialog.
     */
    public void updateBalance() {
        SharedPreferences sharedPreferences = getSharedPreferences("LastScore", MODE_PRIVATE);
        String currentBalance = sharedPreferences.getString("nowBalanceData", "N/A");

        // For example, a stored 2015 becomes 15, which displays as 1.
        int currentBalanceInt = Integer.parseInt(currentBalance) - 2000;
        int currentBalanceShow = currentBalanceInt / 10;
        nowBalanceRedeem.setText(String.valueOf(currentBalanceShow));
        redeemNumberTextView.setText(String.valueOf(1));

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("nowBalanceData", String.valueOf(currentBalanceInt));
        editor.putString("redeemNumber", String.valueOf(1));
        editor.apply();
    }

    // not enough balance dialog
    public void need_more_run_popup() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup);
        TextView need_more_run_headline = dialog.findViewById(R.id.info_headline);
        TextView need_more_run_note = dialog.findViewById(R.id.info_body);
        Button need_more_run_dialog_button = dialog.findViewById(R.id.dialogButton);

        String headline = getString(R.string.needMoreBalance);
        String dialogBody = getString(R.string.needMoreRunText);

        need_more_run_headline.setText(headline);
        need_more_run_note.setText(dialogBody);
        need_more_run_dialog_button.setText(R.string.keepPlay);

        need_more_run_dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an ad loaded, it is shown and closing it only reloads the ad and restores
                // the bat listener; with none, the dialog simply closes.
                if (interstitialAd.isLoaded()) {
                    bat_btn_invisible();
                    interstitialAd.show();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    return;
                }
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        bat_btn_visible();
                    }
                });
            }
        });
        dialog.show();
    }

    // Shown when a gift card has already been redeemed.
    public void sorry_redeem_popup() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup);
        TextView sorry_redeem_headline = dialog.findViewById(R.id.info_headline);
        TextView sorry_redeem_note = dialog.findViewById(R.id.info_body);
        Button sorry_redeem_dialog_button = dialog.findViewById(R.id.dialogButton);

        // Reuses the need-more-balance headline; only the body text differs from
        // need_more_run_popup.
        String headline = getString(R.string.needMoreBalance);
        String dialogBody = getString(R.string.sorryRedeemText);

        sorry_redeem_headline.setText(headline);
        sorry_redeem_note.setText(dialogBody);
        sorry_redeem_dialog_button.setText(R.string.keepPlay);

        sorry_redeem_dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interstitialAd.isLoaded()) {
                    bat_btn_invisible();
                    interstitialAd.show();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    return;
                }
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        bat_btn_visible();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Click handler from the layout. Sharing, and the extra life it grants, happens either after
     * the ad closes or at once when no ad is loaded.
     */
    public void info_invite_popup(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup);

        TextView invite_headline = dialog.findViewById(R.id.info_headline);
        Button invite_dialog_button = dialog.findViewById(R.id.dialogButton);
        TextView invite_friends_popup_note = dialog.findViewById(R.id.info_body);

        String headline = getString(R.string.invite);
        String dialogBody = getString(R.string.invite_earn_life_text);

        invite_headline.setText(headline);
        invite_friends_popup_note.setText(dialogBody);
        invite_dialog_button.setText(R.string.invite);
        // invite friends //
        invite_dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interstitialAd.isLoaded()) {
                    bat_btn_invisible();
                    interstitialAd.show();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    shareAppBtn();
                    return;
                }
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        bat_btn_visible();
                        shareAppBtn();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Grants one life and saves it before the share sheet opens, so the life is kept whether or
     * not anything is actually sent.
     */
    public void shareAppBtn() {
        String currentLife = remainingLifeText.getText().toString();
        int currentLifeInt = Integer.parseInt(currentLife);
        int currentLifeUpdate = currentLifeInt + 1;
        String lifeUpdate = String.valueOf(currentLifeUpdate);
        remainingLifeText.setText(lifeUpdate);
        saveScore();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        String shareBodyText = "Hi, I redeemed *RS 200 PayTn* in two days from this *BAT TO WIN CRICKET* game. I am still playing, it is too interesting game and its fully free. *Hurry Up* Download now from this link and get upto RS 50/- joining bonus. https://play.google.com/store/apps/details?id=com.blogspot.zenmeto.bat_to_win";
        share.putExtra(Intent.EXTRA_TEXT, shareBodyText);
        // Sends the intent straight to this one package instead of showing a chooser, or to any
        // app that shares text when that package is not installed.
        share.setPackage("com.whatsapp");

        try {
            startActivity(share);
        } catch (ActivityNotFoundException anfe) {
            // Clearing the package lets the system resolve the send to any app that handles plain
            // text.
            share.setPackage(null);
            startActivity(share);
        }
    }
}
