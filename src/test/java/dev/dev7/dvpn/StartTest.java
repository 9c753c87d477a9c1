/*
 * Robolectric tests of launching the app, loading its data from the API server, exiting from Home
 * and sending contact reports. The failed-load test stops the shared server and starts a new one
 * on the same port, because the app's API URL was set once from the first server's address. The
 * contact test posts through ApiMethods with a listener that records each outcome in a slot of an
 * array. Later it reads the API server's last form to see which fields a following post carried.
 */
package dev.dev7.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;
import dev.dev7.dvpn.api.ApiMethods;
import dev.dev7.dvpn.fragments.HomeFragment;
import dev.dev7.dvpn.network.HTTPRequestListener;
import dev.dev7.dvpn.utils.PreferencesUtils;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, exit and the contact report. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Throws a NullPointerException if Home is not the visible fragment, since shown then returns
     * null.
     */
    static String homeText(MainActivity activity, int id) {
        return ((TextView) TestApp.shown(activity, HomeFragment.FRAGMENT_NAME).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsFirstServerThenSavedOne() throws Exception {
        MainActivity activity = TestApp.start();
        System.out.println("Home shows: " + homeText(activity, R.id.fh_tv_server_name) + " | " + homeText(activity, R.id.fc_tv_connection_status));
        assertEquals("Germany", homeText(activity, R.id.fh_tv_server_name));
        assertEquals("Tap To Connect", homeText(activity, R.id.fc_tv_connection_status));

        // Only the id is saved; the next start finds the United States name in the loaded server
        // list by that id.
        PreferencesUtils.saveServer(new JSONObject().put("vpn_server_id", "3"));
        assertEquals("United States", homeText(TestApp.start(), R.id.fh_tv_server_name));
    }

    @Test
    public void failedLoadShowsErrorAndTapRetries() throws Exception {
        // The port is kept, so the new server listens where the app's API URL already points.
        int port = URI.create(TestApp.server.url()).getPort();
        TestApp.server.stop();
        // The activity is built directly rather than through start(), which would wait for Home;
        // Home never appears while the load fails.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Can`t load the servers. Tap to try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(TestApp.shown(activity, HomeFragment.FRAGMENT_NAME) == null);

        // TestApp.server is replaced, so later tests talk to the running instance.
        TestApp.server = ApiServer.start(port);
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The tap on the content's first child triggers the reload that now reaches the server.
        TestApp.waitFor(() -> TestApp.shown(activity, HomeFragment.FRAGMENT_NAME) != null);
    }

    @Test
    public void backOnHomeOpensExitSheetAndExitFinishes() {
        MainActivity activity = TestApp.start();
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Are you want exit application?", ((TextView) sheet.findViewById(R.id.dyn_tv_description)).getText().toString());
        // Choosing no closes the sheet and keeps the activity running; a second back press opens
        // it again for the yes path.
        sheet.findViewById(R.id.dyn_btn_no).performClick();
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dyn_btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactReportGetsNumberEmptyEmailFailsAndLaterPostsOmitIt() {
        MainActivity activity = TestApp.start();
        String[] answers = new String[2];
        // Both reports are posted before either answer is read; each listener writes to its own
        // slot of answers.
        ApiMethods.setUserContact(activity, true, false, false, false, false, "slow", "a@b.c", listener(answers, 0));
        ApiMethods.setUserContact(activity, true, false, false, false, false, "slow", "", listener(answers, 1));
        TestApp.waitFor(() -> answers[0] != null && answers[1] != null);
        // report_id is the count of reports the API server has stored, so only its digits are
        // checked.
        assertTrue(answers[0], answers[0].matches("ok: .*\"report_id\":\\d+.*"));
        // The API server answers 400 when the email is empty, which reaches the listener as a
        // failure.
        assertTrue(answers[1], answers[1].startsWith("failed: HTTP 400"));

        // Slot 0 is reused for an app_data fetch, and the wait is for its response body to contain
        // free_servers.
        ApiMethods.getAppData(activity, listener(answers, 0));
        TestApp.waitFor(() -> answers[0].contains("free_servers"));
        // lastForm holds the fields of the latest post, so the app_data post must carry no
        // description left over from the reports.
        assertFalse(TestApp.server.lastForm().containsKey("description"));
    }

    /**
     * Writes each outcome into answers[index] with an ok: or failed: prefix. A slot stays null
     * until its request ends, which waitFor polls for.
     */
    static HTTPRequestListener listener(String[] answers, int index) {
        return new HTTPRequestListener() {
            @Override
            public void onSuccess(String response) {
                answers[index] = "ok: " + response;
            }

            @Override
            public void onFailed(String error) {
                answers[index] = "failed: " + error;
            }
        };
    }
}
