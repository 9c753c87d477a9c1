/*
 * Robolectric tests that drive MainActivity through the Home menu entries, the speed-up screen and
 * the prompts, the way a user would tap them. Each test starts with TestApp.start, which waits for
 * Home. It then clicks views and uses TestApp.waitFor to run the main looper until a fragment or a
 * text appears. Several tests edit the static AppConfigs data before acting, so what the app reads
 * next follows those edits. Ads and dialogs are checked through ShadowLog, ShadowDialog and
 * ShadowToast rather than through the views.
 */
package dev.dev7.dvpn;

import static dev.dev7.dvpn.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import dev.dev7.dvpn.dialogs.ChangeServerDialog;
import dev.dev7.dvpn.fragments.HomeFragment;
import dev.dev7.dvpn.fragments.SettingsFragment;
import dev.dev7.dvpn.fragments.SpeedUpFragment;
import dev.dev7.dvpn.utils.AppConfigs;
import dev.dev7.dvpn.utils.PreferencesUtils;
import dev.dev7.dvpn.utils.ServersUtils;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Speed up, about, settings, share, rate, privacy, the review and change-server prompts. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Clicks the menu entry on the visible Home fragment, then runs the main looper until the
     * fragment under tag is visible, and returns that fragment's view. If Home is not visible,
     * shown gives null and the click throws. If the target never appears, waitFor fails the test
     * after ten seconds.
     */
    static View open(MainActivity activity, int menuLine, String tag) {
        TestApp.shown(activity, HomeFragment.FRAGMENT_NAME).findViewById(menuLine).performClick();
        TestApp.waitFor(() -> TestApp.shown(activity, tag) != null);
        return TestApp.shown(activity, tag);
    }

    /**
     * The check lies in the waitFor: the test fails unless Home is visible again within ten
     * seconds of the click.
     */
    static void assertBackToHome(MainActivity activity, View backView) {
        backView.performClick();
        TestApp.waitFor(() -> TestApp.shown(activity, HomeFragment.FRAGMENT_NAME) != null);
    }

    @Test
    public void speedUpShowsRewardedAdThenSpeedsUpAndTapReturns() {
        MainActivity activity = TestApp.start();
        View speedUp = open(activity, R.id.fh_ll_speed_up, SpeedUpFragment.FRAGMENT_NAME);
        TestApp.waitFor(() -> text(speedUp, R.id.fsu_tv_status).startsWith("NOW YOU SPEED ON TOP!"));
        // The expected unit name is what the API server puts under boost_speed_ads: unit- followed
        // by the placement name.
        assertTrue(TestApp.logged("Ads", "shown rewarded unit-boost_speed_ads"));
        assertBackToHome(activity, speedUp);
    }

    @Test
    public void leavingSpeedUpWhileRocketRisesKeepsHome() {
        MainActivity activity = TestApp.start();
        View speedUp = open(activity, R.id.fh_ll_speed_up, SpeedUpFragment.FRAGMENT_NAME);
        // Back is pressed while the status still shows the in-progress text, before any ad result
        // is in.
        TestApp.waitFor(() -> text(speedUp, R.id.fsu_tv_status).equals("TRYING TO SPEED UP..."));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Three seconds of looper time let any delayed speed-up step run after the fragment has
        // left; Home must still be the visible screen afterwards.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(TestApp.shown(activity, HomeFragment.FRAGMENT_NAME) != null);
    }

    @Test
    public void speedUpWithoutAdSaysTryAgainAndTapRetries() throws Exception {
        MainActivity activity = TestApp.start();
        // The boost_speed_ads unit is blanked in the shared app data before the fragment opens, so
        // the first attempt already reads the empty value and ends in the failure text.
        AppConfigs.APP_DATA.getJSONObject("ads").put("boost_speed_ads", "");
        View speedUp = open(activity, R.id.fh_ll_speed_up, SpeedUpFragment.FRAGMENT_NAME);
        TestApp.waitFor(() -> text(speedUp, R.id.fsu_tv_status).equals("FAILED! CLICK TO TRY AGAIN."));
        // A click on the fragment's root view must not close it; the retry is the click on the
        // status text below.
        speedUp.performClick();
        assertTrue(TestApp.shown(activity, SpeedUpFragment.FRAGMENT_NAME) != null);

        // A non-empty unit is restored before the retry, so the second attempt can reach the
        // success text.
        AppConfigs.APP_DATA.getJSONObject("ads").put("boost_speed_ads", "unit-retry");
        speedUp.findViewById(R.id.fsu_tv_status).performClick();
        TestApp.waitFor(() -> text(speedUp, R.id.fsu_tv_status).startsWith("NOW YOU SPEED ON TOP!"));
    }

    @Test
    public void aboutOpensAndArrowReturns() {
        MainActivity activity = TestApp.start();
        assertBackToHome(activity, open(activity, R.id.cnl_ll_about_us, "AboutUsFragment").findViewById(R.id.arrow_back));
    }

    @Test
    public void autoSelectSwitchOffSurvivesRestartAndSkipsDelayTest() throws Exception {
        MainActivity activity = TestApp.start();
        View settings = open(activity, R.id.cnl_ll_setting, SettingsFragment.FRAGMENT_NAME);
        CompoundButton autoSelect = settings.findViewById(R.id.settings_sw_auto_select);
        // The switch starts on, so this one click turns auto-select off.
        assertTrue(autoSelect.isChecked());
        autoSelect.performClick();
        assertBackToHome(activity, settings.findViewById(R.id.settings_iv_back));

        // The static flag is forced back to true, so the restart has to load false from what the
        // switch saved.
        ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT = true;
        // Index 1 is Netherlands, whose config port the API server took from a socket it opened
        // and closed again. Home still naming Netherlands after connect shows that no other server
        // was picked.
        PreferencesUtils.saveServer(AppConfigs.FREE_SERVERS_LIST.getJSONObject(1));
        activity = TestApp.start();
        assertFalse(ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT);
        assertEquals("Netherlands", text(ConnectTest.connect(activity), R.id.fh_tv_server_name));
    }

    @Test
    public void checkedAppsAreWrittenUnderZeroAndOne() {
        MainActivity activity = TestApp.start();
        for (String name : new String[]{"com.example.mail", "com.example.bank", "com.example.maps"}) {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            // Packages are installed through the package manager shadow, so the settings list has
            // these apps to show.
            shadowOf(activity.getPackageManager()).installPackage(app);
        }
        ListView apps = open(activity, R.id.cnl_ll_setting, SettingsFragment.FRAGMENT_NAME).findViewById(R.id.settings_lv_apps);
        for (int i = 0; i < apps.getCount(); i++) {
            // Rows are matched by package name rather than by position, so the clicks don't depend
            // on row order. performItemClick gets a null view, with position and id both i.
            if (apps.getItemAtPosition(i).equals("com.example.mail") || apps.getItemAtPosition(i).equals("com.example.bank"))
                apps.performItemClick(null, i, i);
        }
        // Map equality needs exactly these two entries: bank under 0, mail under 1, and nothing
        // for maps or for the blocked app in the app data.
        assertEquals(Map.of("0", "com.example.bank", "1", "com.example.mail"),
                activity.getSharedPreferences("blockedAppList", Context.MODE_PRIVATE).getAll());
    }

    @Test
    public void shareRateAndPrivacyStartTheirIntents() {
        MainActivity activity = TestApp.start();
        View home = TestApp.shown(activity, HomeFragment.FRAGMENT_NAME);
        home.findViewById(R.id.cnl_ll_share).performClick();
        // Each getNextStartedActivity call takes the oldest started intent not yet read, so the
        // three checks follow the click order.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The API server builds update_link as its own base address plus /download.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/download"));
        home.findViewById(R.id.cnl_ll_rate_us).performClick();
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());
        home.findViewById(R.id.cnl_ll_privacy_policies).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/privacy"));

        // Once the key is removed from the shared app data, the same click gives a toast instead
        // of starting an intent.
        AppConfigs.APP_DATA.remove("privacy_policies_url");
        home.findViewById(R.id.cnl_ll_privacy_policies).performClick();
        assertEquals("Can`t load at this moments.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewPromptShowsOnceAndYesOpensMarket() {
        MainActivity activity = TestApp.start();
        // The first launch in start() already opens the review prompt, so the latest dialog is
        // that prompt.
        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) review.findViewById(R.id.dyn_tv_description)).getText().toString().contains("rate"));
        review.findViewById(R.id.dyn_btn_yes).performClick();
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // The count of shown dialogs is compared, rather than the latest dialog, so any dialog at
        // all on the second launch fails the test.
        int shown = ShadowDialog.getShownDialogs().size();
        TestApp.start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void changeServerDialogConnectRunsRunnableAndCloses() {
        // A one-element array lets the lambda set a flag that the test can read afterwards.
        boolean[] ran = {false};
        // Constructing the dialog shows it; the instance itself is not kept.
        new ChangeServerDialog(TestApp.start(), () -> ran[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dyn_btn_yes).performClick();
        assertTrue(ran[0]);
        assertFalse(dialog.isShowing());
    }
}
