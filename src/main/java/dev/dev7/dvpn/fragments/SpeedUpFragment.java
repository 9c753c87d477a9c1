/*
 * Runs a speed-up screen whose progress is tracked only by the status text. Opening the screen
 * loads a rewarded ad. A load failure or an ad that wasn't watched to the end sets a text
 * containing "AGAIN", and tapping the status then retries. A completed ad starts the rocket
 * animation, which ends with a text containing "TOP". After that, a tap anywhere on the screen
 * goes back. Each ad callback and the delayed UI step check isAdded(), because they can arrive
 * after the fragment has left.
 */
package dev.dev7.dvpn.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.ads.admob.AdmobRewardedAds;
import dev.dev7.dvpn.interfaces.ChangeFragmentListener;

public class SpeedUpFragment extends Fragment {
    public static boolean IS_SPEED_UP = false;
    public static final String FRAGMENT_NAME = "SpeedUpFragment";
    private View SpeedUpFragmentView;
    private ChangeFragmentListener changeFragmentListener;
    private TextView boostSpeedStatus;
    private LottieAnimationView rocketView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SpeedUpFragmentView = inflater.inflate(R.layout.fragment_speed_up, container, false);
        initVariables();
        return SpeedUpFragmentView;
    }

    private void initVariables() {
        changeFragmentListener = ((ChangeFragmentListener) requireActivity());
        rocketView = SpeedUpFragmentView.findViewById(R.id.fsu_lan_rocket);
        boostSpeedStatus = SpeedUpFragmentView.findViewById(R.id.fsu_tv_status);
        boostSpeedStatus.setOnClickListener(v -> {

            // Both failure texts contain "AGAIN", so a tap retries only after a failure and not
            // while loading or animating.
            if (boostSpeedStatus.getText().toString().contains("AGAIN")) {
                showRewardAds();
            }
        });

        SpeedUpFragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "TOP" appears only in the final text set by moveUpTheRocket, so the whole screen
                // works as a back button only after the animation.
                if (boostSpeedStatus.getText().toString().contains("TOP")) {
                    changeFragmentListener.backFragment();
                }
            }
        });

        // The ad load starts as soon as the view is built, with no tap needed.
        showRewardAds();

    }

    /**
     * Timeline: after 1000 ms the rocket starts a 3000 ms upward translation of 7000 px. 1600 ms
     * later, 2600 ms after the call, it is hidden mid-flight, the speedometer appears and the
     * "TOP" text is set.
     */
    private void moveUpTheRocket() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rocketView.animate().translationY(-7000f).setDuration(3000);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getResources() throws if the fragment is no longer attached when this
                        // delayed step runs.
                        if (!isAdded())
                            return;
                        rocketView.setVisibility(View.GONE);
                        SpeedUpFragmentView.findViewById(R.id.fsu_lan_speedometer).setVisibility(View.VISIBLE);
                        boostSpeedStatus.setText("NOW YOU SPEED ON TOP! \n CLICK TO BACK");
                        boostSpeedStatus.setTextColor(getResources().getColor(R.color.green));

                    }
                }, 1600);
            }
        }, 1000);


    }

    private void showRewardAds() {

        // The loading text has neither "AGAIN" nor "TOP", so taps do nothing until a callback
        // changes it.
        boostSpeedStatus.setText("Loading Reward Ads...");
        boostSpeedStatus.setTextColor(getResources().getColor(R.color.blackberry));
        new AdmobRewardedAds(requireContext(), requireActivity(), "boost_speed_ads", false, new AdmobRewardedAds.RewardedAdListener() {
            @Override
            public void onRewardedAdLoaded(boolean isLoaded, RewardedAd rewardedAd) {
                if (!isAdded())
                    return;

                // A successful load changes nothing here; the text stays at loading until
                // onRewardedAdShowDone reports the outcome.
                if (!isLoaded) {
                    boostSpeedStatus.setText("FAILED! CLICK TO TRY AGAIN.");
                    boostSpeedStatus.setTextColor(getResources().getColor(R.color.calico));
                }
            }

            @Override
            public void onRewardedAdShowDone(boolean isShowDone) {
                if (!isAdded())
                    return;
                // An ad closed before the end sets a retry text containing "AGAIN", which
                // re-enables the status tap.
                if (!isShowDone) {
                    Toast.makeText(requireContext(), "you should see full of reward ads.", Toast.LENGTH_SHORT).show();
                    boostSpeedStatus.setText("CLICK TO TRY AGAIN.");
                    boostSpeedStatus.setTextColor(getResources().getColor(R.color.calico));

                } else {
                    boostSpeedStatus.setText("TRYING TO SPEED UP...");
                    boostSpeedStatus.setTextColor(getResources().getColor(R.color.blackberry));
                    moveUpTheRocket();

                }
            }

            @Override
            public void onRewardEarned() {

            }
        });
    }

}
