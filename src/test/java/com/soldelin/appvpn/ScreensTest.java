/*
 * Follows the main screen into the screens it opens: the server picker, settings, drawer entries,
 * the share screen and the app tiles. Robolectric only records the intents an activity starts.
 * Each test therefore pops the intent from the shadow, builds the target activity with it and
 * drives that activity. Results go back to MainActivity by hand through receiveResult. Shared
 * state such as stored servers, apps and preferences comes from AppTest and from what earlier
 * steps in the same test stored.
 */
package com.soldelin.appvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.soldelin.appvpn.Realm.RealmHelper;
import com.soldelin.appvpn.faq.FaqActivity;
import com.soldelin.appvpn.share.GetMoreUsageActivity;
import com.soldelin.appvpn.share.ShareActivity;
import com.soldelin.appvpn.vip.GetVipActivity;
import com.soldelin.appvpn.vpn.VPNActivity;
import com.soldelin.zenvpn.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    /**
     * Each call removes one intent from the recorded queue, so calls must follow the order in
     * which the activities were started.
     */
    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    private View tile(RecyclerView grid, int position) {
        // Letting 100 ms of looper time pass lets the RecyclerView lay out and bind. Without it
        // findViewHolderForAdapterPosition returns null for a position not bound yet, and itemView
        // throws a NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void chosenServerChangesFlagAndConnects() throws Exception {
        start();
        click(main.chooseServerImageView);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker is built from the very intent MainActivity sent, so it sees the same extras
        // the app passed.
        VPNActivity servers = Robolectric.buildActivity(VPNActivity.class, pick).setup().get();
        ListView list = (ListView) servers.findViewById(R.id.servers_list);
        assertEquals(3, list.getCount());
        // Position 1, the second row, is the server with id 2, which the flag check below expects
        // to be the Netherlands. The view argument can be null because only position and id are
        // used by the click.
        list.performItemClick(null, 1, 1);
        ShadowActivity picked = shadowOf(servers);
        assertTrue(servers.isFinishing());
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        assertEquals(2, picked.getResultIntent().getIntExtra("SERVER_ID", -1));

        // Robolectric does not route results between activities, so the picker's result is fed
        // back to MainActivity here.
        shadowOf(main).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        assertEquals(R.drawable.flag_nl, flag());
        allowVpn();
        // The new server choice leads all the way to CONNECTED once the VPN is allowed.
        await(() -> "CONNECTED".equals(label()));
    }

    @Test
    public void autoConnectSettingConnectsOnStartOrWarnsWithoutServer() throws Exception {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((SwitchPreference) settings.findPreference(settings.getString(R.string.start_connect_pref_key)))
                .setChecked(true);
        start();
        // On the first start no default server is stored yet when auto-connect runs, so the app
        // warns with a toast instead of connecting.
        assertTrue(ShadowToast.showedToast("No server chosen yet"));

        // The first activity is torn down before start builds a new one. The second start finds
        // the state left by the first, and the same setting now leads to CONNECTED.
        controller.pause().stop().destroy();
        start();
        allowVpn();
        await(() -> "CONNECTED".equals(label()));
    }

    @Test
    public void drawerEntriesAndButtonsOpenTheirScreens() throws Exception {
        start();
        // items, screens and texts are parallel arrays: entry i of each belongs to the same drawer
        // item, so they must keep the same order and length.
        int[] items = {R.id.nav_share_app, R.id.nav_get_vip, R.id.nav_more_usage, R.id.nav_faq};
        Class<?>[] screens = {ShareActivity.class, GetVipActivity.class, GetMoreUsageActivity.class, FaqActivity.class};
        int[] texts = {R.string.share_message, R.string.vip_offer_text, R.string.more_usage_text, R.string.faq_text};
        for (int i = 0; i < items.length; i++) {
            // Each menu action starts exactly one activity, which nextStarted then takes from the
            // queue.
            main.navigationView.getMenu().performIdentifierAction(items[i], 0);
            Intent intent = nextStarted();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            assertEquals(main.getString(texts[i]), ((TextView) screen.findViewById(R.id.text)).getText().toString());
            if (screen instanceof ShareActivity) {
                click(screen.findViewById(R.id.action));
                Intent share = shadowOf(screen).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, share.getAction());
                // The share button wraps the share intent in a chooser. Its text must end with the
                // app's store page path.
                assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                        .endsWith("details?id=com.soldelin.zenvpn"));
            }
        }
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent intent = nextStarted();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The settings screen reached from the drawer contains the auto-connect preference used in
        // autoConnectSettingConnectsOnStartOrWarnsWithoutServer.
        assertNotNull(settings.findPreference(main.getString(R.string.start_connect_pref_key)));

        main.navigationView.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        // Feedback and the social button both open the same page link from resources.
        assertEquals(main.getString(R.string.facebook_page_link), nextStarted().getDataString());
        click(main.social);
        assertEquals(main.getString(R.string.facebook_page_link), nextStarted().getDataString());
        click(main.getVipImageView);
        assertEquals(GetVipActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pickedAppGetsTileThatLaunchesIt() throws Exception {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launchable activity with a MAIN/LAUNCHER filter is registered for a package that is
        // not otherwise installed, so the app picker can list it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, launcher);
        start();
        // The tile is clicked, the activity is paused and resumed, and the tile is clicked again.
        // The picker dialog is expected only after the second click.
        click(tile(main.appSheetRecyclerView, 0));
        controller.pause().resume();
        click(tile(main.appSheetRecyclerView, 0));
        AlertDialog picker = (AlertDialog) dialog();
        RecyclerView rows = (RecyclerView) picker.findViewById(R.id.servers_recycler);
        // Only the registered notes activity is listed, and it starts unchecked.
        assertEquals(1, rows.getAdapter().getItemCount());
        CheckBox check = (CheckBox) tile(rows, 0).findViewById(R.id.app_check);
        assertFalse(check.isChecked());
        check.performClick();
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals("com.example.notes", RealmHelper.getApps().get(0).getPackageName());
        // The grid grows from 1 to 2 items, and tile 0 is now the picked app. New app tiles
        // therefore go in front of the tile that opens the picker.
        assertEquals(2, main.appSheetRecyclerView.getAdapter().getItemCount());
        click(tile(main.appSheetRecyclerView, 0));
        assertEquals("com.example.notes", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void storedAppNoLongerInstalledOpensStorePage() throws Exception {
        // The package is stored as an app but no activity for it is registered, so the device does
        // not have it.
        RealmHelper.createApp("Notes", "com.example.gone", true, null);
        start();
        click(tile(main.appSheetRecyclerView, 0));
        // Tapping a stored app that is not installed opens its store page instead of launching it.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.gone", nextStarted().getDataString());
    }
}
