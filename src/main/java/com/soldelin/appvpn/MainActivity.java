/*
 * Runs the main screen of a VPN client: it loads the server list, requests credentials and an
 * OpenVPN config for the chosen server, saves and parses that config into a profile, starts
 * OpenVPN, and keeps a megabyte traffic balance in Prefs. A tap goes through startConnection,
 * which by connectionState opens the disconnect dialog, calls connect or rescans. connect shows a
 * 20-second countdown and sends the request whose reply leads through onConnect, startVPN and the
 * system VPN permission (request code 70) to a launch thread. The service reports back through
 * updateState while the activity is resumed, moving connectionState and billing the session.
 */
package com.soldelin.appvpn;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.soldelin.appvpn.Realm.App;
import com.soldelin.appvpn.Realm.RealmHelper;
import com.soldelin.appvpn.appsheet.AppInfo;
import com.soldelin.appvpn.appsheet.AppSheetAction;
import com.soldelin.appvpn.appsheet.AppSheetAdapter;
import com.soldelin.appvpn.appsheet.AppShowDialogAdapter;
import com.soldelin.appvpn.appsheet.VPNSheetActionsBuilder;
import com.soldelin.appvpn.faq.FaqActivity;
import com.soldelin.appvpn.pref.Prefs;
import com.soldelin.appvpn.share.GetMoreUsageActivity;
import com.soldelin.appvpn.share.ShareActivity;
import com.soldelin.appvpn.utils.AppUtils;
import com.soldelin.appvpn.utils.ShareUtils;
import com.soldelin.appvpn.vip.DividerItemDecoration;
import com.soldelin.appvpn.vip.GetVipActivity;
import com.soldelin.appvpn.vpn.ServerUtils;
import com.soldelin.appvpn.vpn.VPNActivity;
import com.soldelin.appvpn.vpn.model.Server;
import com.soldelin.appvpn.vpn.model.ServerConfig;
import com.soldelin.appvpn.vpn.model.ServerResponse;
import com.soldelin.appvpn.vpn.model.VPNServerClient;
import com.soldelin.zenvpn.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.CommonUtils;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.CustomerConfig;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;

import org.joda.time.DateTime;

import retrofit2.Call;

/**
 * Serves as drawer menu listener, app sheet click listener and VPN state listener; the state
 * listener is registered in onResume and removed in onPause, so state changes reach this activity
 * only while it is resumed.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        AppSheetAdapter.AppSheetActionListener, VpnStatus.StateListener {

    /**
     * Tags every Volley request made by connect, so disconnect can cancel a pending config request
     * with queue.cancelAll(TAG); the Log method writes under its own, separate tag.
     */
    private static final String TAG = "jailbreakvpn";
    /**
     * Bundle key for connectionState, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE = "STATE";
    /**
     * Bundle key for currentSessionTraffic, saved and restored the same way as STATE.
     */
    private static final String CURRENT_TRAFFIC = "CURRENT_TRAFFIC";
    /**
     * Seconds the connect countdown runs before it gives up and opens the change-server dialog;
     * connect turns it into 20 * 1000 ms with one tick per 1000 ms.
     */
    private static final int DEFAULT_COUNTDOWN_VALUE = 20;
    private static final float MAXIMUM_GESTURE_SENSITIVITY = 80f;
    private static final float MINIMUM_GESTURE_SENSITIVITY = 4f;
    private static final float MINIMUM_CONNECT_LAYOUT_WEIGHT = 0.5f;
    private static final float MAXIMUM_CONNECT_LAYOUT_WEIGHT = 1.f;
    /**
     * Request code for the server chooser; onActivityResult tells its result apart from the VPN
     * permission result, which uses code 70.
     */
    private static final int GET_SERVER_REQUEST_CODE = 1364;

    @Bind(R.id.toolbar)
    Toolbar toolbar;

    @Bind(R.id.drawer_layout)
    DrawerLayout drawer;

    @Bind(R.id.nav_view)
    NavigationView navigationView;

    @Bind(R.id.app_sheet)
    RecyclerView appSheetRecyclerView;

    @Bind(R.id.traffic_rest)
    AutofitTextView trafficRestTextView;

    @Bind(R.id.server_action_text)
    TextView serverActionText;

    @Bind(R.id.get_vip)
    ImageView getVipImageView;

    @Bind(R.id.choose_server_country)
    ImageView chooseServerImageView;

    @Bind(R.id.connect_background)
    RelativeLayout connectBackgroundLayout;

    @Bind(R.id.connect_action)
    TextView connectAction;

    @Bind(R.id.main_layout)
    LinearLayout mainLayout;

    @Bind(R.id.network_connection_layout)
    LinearLayout networkConnectionLayout;

    @Bind(R.id.open_wifi)
    Button openWiFiButton;

    @Bind(R.id.open_mobile)
    Button openMobileButton;

    @Bind(R.id.social)
    ImageView social;
    RelativeLayout targetAdLayout;
    /**
     * Dialogs opened by showAppSheet are kept here so onPause can dismiss them and empty the list.
     */
    private List<Dialog> dialogs;
    /**
     * The single connect countdown; connect cancels and replaces it, while ForceCancelTimer and
     * the connected branch of updateState stop it. It can be null when those run, which is why
     * they wrap the calls in try blocks.
     */
    private CountDownTimer countDownTimer;
    /**
     * The countdown dialog of the most recent connect call; a new connect dismisses the old one
     * before storing its own.
     */
    private MaterialDialog modalDialog;
    /**
     * Volley queue created in onCreate for the config request and stopped in onDestroy.
     */
    private RequestQueue queue;
    /**
     * Id of the server being connected; set from Prefs DEFAULT_SERVER_ID in connect, from the
     * chooser result in onActivityResult and from the first listed server after a scan, and sent
     * with the reconnecting and Connected analytics events.
     */
    private int serverId;
    private FirebaseAnalytics mFirebaseAnalytics;
    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAd2;
    private com.facebook.ads.InterstitialAd mInterstitialAdfb;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private LayoutInflater inflater;
    private RelativeLayout changeServerLayout;
    /**
     * Holds the user name, password and config parsed from the server reply; onSelectVPNProfile
     * copies the name and password into the profile it builds.
     */
    private ServerConfig jailbreakVpn;
    /**
     * Drives initUi, startConnection and updateState; onCreate restores it from the saved bundle
     * and otherwise starts at DISCONNECTED.
     */
    private ConnectionState connectionState;
    /**
     * Profile chosen by onSaveProfile; startVPN and the launch thread read it, so it must be
     * assigned before startVPN runs.
     */
    private VpnProfile mSelectedProfile;
    /**
     * Main-looper handler carrying the 2-second balance poll started in onCreate.
     */
    private Handler trafficHandler;
    private RelativeLayout adView;
    private RelativeLayout adViewConnected;
    /**
     * Bound OpenVPNService, null until onServiceConnected and again after onServiceDisconnected;
     * its totalTraffic is read to bill a session.
     */
    protected OpenVPNService mService = null;
    private GestureDetector detector;
    /**
     * Current balance in MB, mirrored from Prefs TRAFFIC_BALANCE by updateTraffic and reduced by
     * disconnect.
     */
    private float restTraffic;
    /**
     * Entries of the app sheet built by showAppSheet; emptied by either dialog button and in
     * onPause so the next sheet starts from nothing.
     */
    private List<AppInfo> appInfoList = new ArrayList<>();
    private float[] previousY = new float[] {
            0,
            0
    };
    /**
     * Switched only from false to true in this class, in onCreate and updateTraffic, when
     * VIP_EXPIRATION_DATE is later than now; while true, disconnect charges nothing, the balance
     * shows the VIP title and showInternestialAd shows no ad.
     */
    private boolean isUnlimitedVip = false;
    /**
     * MB used in the current session, computed from mService.totalTraffic with a floor of 1,
     * subtracted from the balance by disconnect and then reset to 0.
     */
    private float currentSessionTraffic = 0f;
    /**
     * Start value of the balance animation; being static it outlives an activity instance, so a
     * recreated screen animates from the last value shown instead of from 0.
     */
    private static float previousTraffic = 0;
    RelativeLayout adLayout;
    private long timerValue = 5 * 12;
    /**
     * Binding made in onResume and released in onPause, giving access to the running
     * OpenVPNService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            // The cast holds because the service answers this bind with its LocalBinder.
            mService = binder.getService();
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so code that reads totalTraffic sees that the service is gone.
            mService = null;
        }

    };


    /**
     * Finishes this activity when its custom broadcast arrives; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.finish();


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Takes the view held statically by VPNApplication.
        adViewConnected = VPNApplication.adView;

        // Must run before anything touches the @Bind fields, such as toolbar on the next line; it
        // calls the generated MainActivity$$ViewBinder.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so the
        // order of these two lines matters.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        navigationView.setNavigationItemSelectedListener(this);

        // Links the drawer to the toolbar's home icon; syncState then draws the icon for the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        dialogs = new ArrayList<>();
        inflater = LayoutInflater.from(this);

        queue = Volley.newRequestQueue(this);
        jailbreakVpn = new ServerConfig();
        Prefs prefs = Prefs.instance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Two Google interstitials share the same unit id; showInternestialAd loads them
        // alternately so that one of them is more likely ready when an ad is due.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_full_screen));
        mInterstitialAd2 = new InterstitialAd(this);

        mInterstitialAd2.setAdUnitId(getString(R.string.admob_interstitial_full_screen));


        // Facebook interstitial, tried before the two Google units whenever an ad is shown.
        mInterstitialAdfb = new com.facebook.ads.InterstitialAd(this, getString(R.string.facebook_interestial_ad_id));
        registerReceiver(closeReceiver, new IntentFilter("fucking_close_me"));


        // Restores the session traffic before anything can bill it.
        if (savedInstanceState != null) {
            currentSessionTraffic = savedInstanceState.getFloat(CURRENT_TRAFFIC);
        }
        // The expiry is compared in milliseconds with now; the default -1 makes a missing value
        // count as not VIP.
        long vipExpirationDate = Prefs.instance().getLong("VIP_EXPIRATION_DATE", -1L);
        if (vipExpirationDate > System.currentTimeMillis()) {
            isUnlimitedVip = true;
        } else {
            initUserState();
        }

        // A restored bundle without the state key, or no bundle at all, yields DISCONNECTED.
        if (savedInstanceState != null) {
            ConnectionState connectionState = (ConnectionState) savedInstanceState.getSerializable(STATE);
            if (connectionState != null) {
                this.connectionState = connectionState;
            } else {
                this.connectionState = ConnectionState.DISCONNECTED;
            }
        } else {
            this.connectionState = ConnectionState.DISCONNECTED;
        }

        // Auto-connect runs only from DISCONNECTED and only when the user's start setting is on;
        // an unset DEFAULT_SERVER_ID gives -1, which connectVPN rejects with a toast.
        if (this.connectionState == ConnectionState.DISCONNECTED) {
            String autoStartKey = getString(R.string.start_connect_pref_key);
            if (Prefs.instance().getBoolean(autoStartKey, false)) {
                serverId = Prefs.instance().getInt("DEFAULT_SERVER_ID", -1);
                connectVPN(serverId);
            }
        }
        // A missing FIRST_LAUNCH_DATE reads as Long.MAX_VALUE, which is later than any current
        // time, so the scan runs; a stored date already in the past skips it unless the restored
        // state is SCAN or RETRY_SCAN. The connectionState here is the field, since the local of
        // the same name ended with its block.
        if (prefs.getLong("FIRST_LAUNCH_DATE", Long.MAX_VALUE) > System.currentTimeMillis()
                || connectionState == ConnectionState.SCAN
                || connectionState == ConnectionState.RETRY_SCAN) {
            startScan();
        }

        // Tries to show an interstitial on each creation; VIP users see none.
        showInternestialAd(false);

        // Refreshes the stored server list without picking a new default server, unlike the scan's
        // call with true.
        initServerInfo(false);

        // Lays out the app sheet in three columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        // Every callback returns false, so detector.onTouchEvent reports no event as handled and
        // the touch listener below passes all touches on to the RecyclerView's own scrolling and
        // clicks.
        GestureDetector.OnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                return false;
            }
        };

        detector = new GestureDetector(this, listener);
        initAdapter();
        appSheetRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == appSheetRecyclerView) {
                    return detector.onTouchEvent(event);
                }
                return false;
            }
        });
        // An empty country code, the default when no server was ever picked, shows the warning
        // icon.
        String countryCode = Prefs.instance().getString("DEFAULT_SERVER_COUNTRY_CODE", "");
        initChooseServerButton(countryCode);
        appSheetRecyclerView.setLayoutManager(layoutManager);
        // Runs once connectionState is settled, after auto-connect and scan may have changed it.
        initUi();
        Log("Initiating");
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        long cacheExpiration = 0;
        // A cache expiration of 0 asks for fresh values on every launch; checkUpdate runs again
        // once they are fetched and activated.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {

                            Log("Fetch Succeeded");
                            // Once the config is successfully fetched it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activateFetched();
                            Log("Initiating remote config");
                            Log("RemoteConfigLog:" + mFirebaseRemoteConfig.getString("force_update_app") + "'");
                            checkUpdate();
                        } else {
                            Log("Fetch failed");
                        }

                    }
                });

        // This first check uses the values activated on an earlier launch, so a force-update flag
        // already known takes effect before the fetch returns.
        checkUpdate();


        trafficHandler = new Handler(Looper.getMainLooper());
        // The poll runs at once and then every 2 seconds; reposting sits in finally so an
        // exception in updateTraffic still schedules the next run. onDestroy removes these
        // callbacks.
        trafficHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateTraffic();
                } finally {
                    trafficHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(2));
                }
            }
        });
    }

    @OnClick(R.id.social)
    void startSocialApp() {
        // The target page comes from a string resource; the feedback menu item reuses this method.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page_link)));
        startActivity(browserIntent);
    }

    public void checkUpdate() {
        // Only the exact value "yes" forces an update; the dialog cannot be dismissed, and its
        // single button opens the store listing and finishes this activity.
        if (mFirebaseRemoteConfig.getString("force_update_app").equals("yes")) {
            new MaterialDialog.Builder(this).title(R.string.alert_version_expired_title).cancelable(false).content(R.string.alert_version_expired_content).positiveText(R.string.update).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {


                    Intent intent = AppUtils.openPlayStore(MainActivity.this, MainActivity.this.getPackageName());
                    startActivity(intent);
                    finish();
                }
            }).show();
        } else {
            Log("App is upto date");
        }


    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only when it is already closed does Back ask to confirm
        // leaving.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            try {
                View exitDialogLayout = View.inflate(this, R.layout.dialog_exit, null);
                exitDialogLayout.setVisibility(View.VISIBLE);
                // The message is swapped for the no-VPN variant only when DISCONNECTED; other
                // states keep the layout's own text.
                if (connectionState == ConnectionState.DISCONNECTED) {
                    TextView message = (TextView) exitDialogLayout.findViewById(R.id.message_dialog_exit);
                    message.setText(getString(R.string.leave_app_message_no_vpn));
                }


                new AlertDialog.Builder(this)
                        .setView(exitDialogLayout)
                        .setPositiveButton(getString(R.string.alert_no_internet_exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel_action), null)
                        .show();
            } catch (Exception e) {
                // Any exception while building or showing the dialog is logged and no dialog
                // appears.
                Log("Adview is busy");

            }

        }
    }

    /**
     * Adds 50 MB to the balance and to the day's bonus tally in Prefs. The tally restarts when the
     * stored day of year differs from today's: with saved day 40, today 41, tally 100 and balance
     * 300, the tally becomes 50 and the balance 350. The toast and balance refresh follow 5
     * seconds later.
     */
    private void give50MbData() {
        Prefs prefs = Prefs.instance();
        float restTraffic = prefs.getFloat("TRAFFIC_BALANCE", 0);
        float dayTrafficIncrease = prefs.getFloat("TRAFFIC_INCREASE_PER_DAY", 0);
        int savedDay = prefs.getInt("CURRENT_DAY", -1);
        int currentDay = new DateTime(System.currentTimeMillis()).getDayOfYear();
        if (savedDay == -1 || savedDay != currentDay) {
            dayTrafficIncrease = 0;
        }
        int bonus = 50;
        dayTrafficIncrease += bonus;
        restTraffic += bonus;
        prefs.putFloat("TRAFFIC_INCREASE_PER_DAY", dayTrafficIncrease);
        prefs.putInt("CURRENT_DAY", currentDay);
        prefs.putFloat("TRAFFIC_BALANCE", restTraffic);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.Toast(getString(R.string.bonus_type_label, getString(R.string.bonus_type_50mb_fb)));
                updateUITrafficBalance();
            }
        }, 5000);
    }

    /**
     * Grants the 50 MB bonus first, then shows the exit-style layout with the no-data message and
     * a Share button that opens ShareActivity.
     */
    private void dataExpired() {
        try {
            give50MbData();
            View exitDialogLayout = View.inflate(this, R.layout.dialog_exit, null);
            exitDialogLayout.setVisibility(View.VISIBLE);

            RelativeLayout ad_layout_exit = (RelativeLayout) exitDialogLayout.findViewById(R.id.ad_layout_exit);
            TextView message = (TextView) exitDialogLayout.findViewById(R.id.message_dialog_exit);
            message.setText(getString(R.string.alert_no_data));
            new AlertDialog.Builder(this)
                    .setView(exitDialogLayout)
                    .setPositiveButton(getString(R.string.share_action), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getBaseContext(), ShareActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } catch (Exception e) {

            Log("Adview is busy");


        }


    }

    /**
     * Each known menu id opens its screen; any other id only closes the drawer. Returning true
     * marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.nav_feedback) {
            startSocialApp();
        } else if (id == R.id.nav_share_app) {
            Intent intent = new Intent(this, ShareActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_get_vip) {
            openGetVipPage();
        } else if (id == R.id.nav_more_usage) {
            Intent intent = new Intent(this, GetMoreUsageActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_faq) {
            Intent intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onItemClick(AppSheetAction action) {
        // An action without a package name is the entry that opens the app sheet for editing the
        // list.
        if (action.packageName == null) {
            showAppSheet();
        } else {
            Intent intent;
            if (action.isInstalled) {
                // getLaunchIntentForPackage may return null for a package without a launcher
                // activity, which the null check below covers by doing nothing.
                intent = getPackageManager().getLaunchIntentForPackage(action.packageName);
            } else {
                intent = AppUtils.openPlayStore(this, action.packageName);
            }
            if (intent != null) {
                startActivity(intent);
            }

        }

    }

    @OnClick(R.id.get_vip)
    void openGetVipPage() {
        Intent intent = new Intent(this, GetVipActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.choose_server_country)
    void openChooseServer() {
        Intent intent = new Intent(this, VPNActivity.class);
        // The chosen server comes back through onActivityResult under GET_SERVER_REQUEST_CODE with
        // a SERVER_ID extra.
        startActivityForResult(intent, GET_SERVER_REQUEST_CODE);
    }


    /**
     * For non-VIP users it animates whole megabytes from previousTraffic to restTraffic over 2
     * seconds, for example counting 800 down to 788 before settling on "788MB". previousTraffic
     * takes the new value before the animation starts, so the next call begins from this target.
     * VIP users see the VIP title and the other icon instead.
     */
    private void updateUITrafficBalance() {
        if (!isUnlimitedVip) {
            trafficRestTextView.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            ValueAnimator animator = new ValueAnimator();
            animator.setObjectValues(Math.round(previousTraffic), Math.round(restTraffic));
            previousTraffic = restTraffic;
            animator.setDuration(2000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    trafficRestTextView.setText(animation.getAnimatedValue() + "MB");
                }
            });
            animator.start();
            getVipImageView.setVisibility(View.VISIBLE);
            getVipImageView.setImageResource(R.drawable.vip_0);
        } else {
            trafficRestTextView.setText(R.string.title_activity_vip);
            trafficRestTextView.setTextColor(ContextCompat.getColor(this, R.color.y));
            getVipImageView.setVisibility(View.VISIBLE);
            getVipImageView.setImageResource(R.drawable.vip_1);
        }
    }

    /**
     * Polled every 2 seconds. A missing balance reads as -1 and is replaced by a starting 800 MB.
     * The UI refreshes only when the balance or VIP status differs from the last poll, so an
     * unchanged balance does not restart the animation every time. The first poll compares against
     * the field's default 0, so any nonzero stored balance refreshes once.
     */
    private void updateTraffic() {
        float prevRestTraffic = restTraffic;
        Prefs prefs = Prefs.instance();
        restTraffic = prefs.getFloat("TRAFFIC_BALANCE", -1);
        if (restTraffic == -1) {
            restTraffic = 800;
            prefs.putFloat("TRAFFIC_BALANCE", restTraffic);
        }
        boolean isPrevVIP = isUnlimitedVip;
        long vipExpirationDate = Prefs.instance().getLong("VIP_EXPIRATION_DATE", -1L);
        if (vipExpirationDate > System.currentTimeMillis()) {
            isUnlimitedVip = true;
        }
        if (restTraffic != prevRestTraffic || isPrevVIP != isUnlimitedVip) {
            updateUITrafficBalance();
        }
    }

    /**
     * Maps connectionState to the label and visibilities. RETRY_SCAN is the only state that shows
     * the network settings panel and hides the flag, server text and balance; SCAN hides only the
     * balance. DISCONNECTED uses the larger text size.
     */
    private void initUi() {

        switch (connectionState) {
            case CONNECTED:
                connectAction.setTextSize(22);
                connectAction.setText(R.string.disconnect_action);
                networkConnectionLayout.setVisibility(View.GONE);
                chooseServerImageView.setVisibility(View.VISIBLE);
                trafficRestTextView.setVisibility(View.VISIBLE);
                getVipImageView.setVisibility(View.VISIBLE);
                serverActionText.setVisibility(View.VISIBLE);

                break;
            case DISCONNECTED:
                connectAction.setTextSize(35);
                connectAction.setText(R.string.connect_action);
                chooseServerImageView.setVisibility(View.VISIBLE);
                networkConnectionLayout.setVisibility(View.GONE);
                trafficRestTextView.setVisibility(View.VISIBLE);
                getVipImageView.setVisibility(View.VISIBLE);
                serverActionText.setVisibility(View.VISIBLE);
                break;
            case CONNECTING:
                connectAction.setTextSize(22);
                connectAction.setText(R.string.connecting_action);
                chooseServerImageView.setVisibility(View.VISIBLE);
                networkConnectionLayout.setVisibility(View.GONE);
                trafficRestTextView.setVisibility(View.VISIBLE);
                getVipImageView.setVisibility(View.VISIBLE);
                serverActionText.setVisibility(View.VISIBLE);
                break;
            case SCAN:
                connectAction.setTextSize(22);
                connectAction.setText(R.string.scanning_action);
                chooseServerImageView.setVisibility(View.VISIBLE);
                networkConnectionLayout.setVisibility(View.GONE);
                trafficRestTextView.setVisibility(View.GONE);
                getVipImageView.setVisibility(View.VISIBLE);
                serverActionText.setVisibility(View.VISIBLE);
                break;
            case RETRY_SCAN:
                connectAction.setTextSize(22);
                connectAction.setText(R.string.retry_scanning_action);
                chooseServerImageView.setVisibility(View.GONE);
                networkConnectionLayout.setVisibility(View.VISIBLE);
                getVipImageView.setVisibility(View.VISIBLE);
                serverActionText.setVisibility(View.GONE);
                trafficRestTextView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GET_SERVER_REQUEST_CODE: {
                // The extras are read only on RESULT_OK. The flag comes from Prefs, defaulting to
                // "GB", rather than from the result, and the chosen id is then connected at once.
                if (resultCode == RESULT_OK) {
                    serverId = data.getIntExtra("SERVER_ID", -1);
                    String flagCode = Prefs.instance().getString("DEFAULT_SERVER_COUNTRY_CODE", "GB");
                    chooseServerImageView.setImageResource(ServerUtils.getServerFlagByCode(flagCode));
                    jailbreakVpn.setServerId(serverId);

                    connectVPN(serverId);
                    break;
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            // Result of the VPN permission request, also called directly by startVPN with
            // RESULT_OK and null data when permission is already held.
            case 70: {
                if (resultCode == RESULT_OK) {
                    try {
                        // Cancel followed by start restarts the countdown from the full 20
                        // seconds. If no timer exists, start throws and the catch still launches
                        // the OpenVPN thread, only without a countdown.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        countDownTimer.start();
                        new startOpenVpnThread().start();
                    } catch (Exception e) {
                        new startOpenVpnThread().start();
                    }
                }
                // A refused permission tears down the countdown and dialog and runs disconnect
                // through ForceCancelTimer.
                if (resultCode == RESULT_CANCELED) {
                    Log("Vpn permission cancelled");
                    ForceCancelTimer();
                }
                break;
            }
            default:
                // Any other request code just refreshes the balance.
                updateUITrafficBalance();
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick(R.id.connect_background)
    protected void startConnection() {

        // A tap during SCAN does nothing. CONNECTING falls through to connect, so a second tap
        // while connecting restarts the request and the countdown.
        switch (connectionState) {
            case CONNECTED:
                showDisconnectDialog();
                break;
            case DISCONNECTED:
            case CONNECTING:
                Log("Connecting");
                connect();
                break;
            case RETRY_SCAN:
                startScan();
                break;
        }

    }

    public View dialogLayout;

    /**
     * Shows how much the session used before asking to disconnect. totalTraffic is divided by 1024
     * * 1024 to get MB, and anything below 1 is raised to 1, so a short session still bills 1 MB;
     * 3145728 bytes gives "3". The value stays in currentSessionTraffic for disconnect to subtract
     * if the user confirms. If building the dialog throws, for instance while mService is still
     * null, the exception is logged and nothing is shown.
     */
    private void showDisconnectDialog() {
        try {
            dialogLayout = View.inflate(this, R.layout.dialog_disconnect, null);

            dialogLayout.setVisibility(View.VISIBLE);


            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(dialogLayout)
                    .setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                        }
                    })
                    .setPositiveButton(getString(R.string.disconnect_action), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            disconnect();
                        }
                    });
            Dialog dialog = builder.create();
            if (!isUnlimitedVip) {
            }
            TextView usedDataTraffic = (TextView) dialogLayout.findViewById(R.id.used_data_traffic);
            currentSessionTraffic = mService.totalTraffic / (1024 * 1024);
            if (currentSessionTraffic < 1) {
                currentSessionTraffic = 1f;
            }
            String currentTrafficFormatted = new DecimalFormat("#.##").format(currentSessionTraffic);

            usedDataTraffic.setText(currentTrafficFormatted + getString(R.string.connect_action_mb));

            dialog.show();


        } catch (Exception e) {
            Log("Adview is busy");


        }
    }

    private void Toast(String message) {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancels any pending config request, resets the button, marks the profile disconnected and
     * stops the tunnel through the management interface when the service exposes one. For non-VIP
     * users it then bills the session: a balance of 800 with a 12 MB session stores 788. The
     * balance is updated before the UI refresh, so the animation ends on the new value.
     */
    private void disconnect() {

        connectBackgroundLayout.setBackgroundResource(R.drawable.on_btn_bg);
        queue.cancelAll(TAG);
        connectionState = ConnectionState.DISCONNECTED;
        connectAction.setTextSize(35);
        connectAction.setText(R.string.connect_action);
        ProfileManager.setConntectedVpnProfileDisconnected(this);


        if (mService != null && mService.getManagement() != null) {
            mService.getManagement().stopVPN(false);
        }
        if (!isUnlimitedVip) {
            restTraffic -= currentSessionTraffic;
            currentSessionTraffic = 0f;
            Prefs.instance().putFloat("TRAFFIC_BALANCE", restTraffic);

        }

        updateUITrafficBalance();
    }

    /**
     * Shown when the countdown ends or authentication fails. ForceCancelTimer runs first, so the
     * pending connection is also disconnected. The remote value "no" makes the button open the
     * server chooser. Any other value of the same key is both the switch and the package id of a
     * promoted app, whose store page the button opens and whose name comes from promo_app_name.
     */
    private void change_server() {
        Log("people_clicked_on_changing_server");

        try {
            ForceCancelTimer();
            changeServerLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_changer_server, null);

            final MaterialDialog dialog = new MaterialDialog.Builder(MainActivity.this)
                    .title("")
                    .cancelable(true)
                    .customView(changeServerLayout, false)
                    .build();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.show();
            RelativeLayout changeServerButton = (RelativeLayout) changeServerLayout.findViewById(R.id.main_layout);
            TextView statusText = (TextView) changeServerLayout.findViewById(R.id.connection_status);


            if (mFirebaseRemoteConfig.getString("show_advertisement_change_server").equals("no")) {
                statusText.setText("Report & Change Server");
            } else {
                statusText.setText("Report & Try " + mFirebaseRemoteConfig.getString("promo_app_name"));
            }


            changeServerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    MainActivity.this.Toast("Report has been submitted please wait few hours so that we fix this problem for you");
                    if (mFirebaseRemoteConfig.getString("show_advertisement_change_server").equals("no")) {
                        openChooseServer();
                    } else {


                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mFirebaseRemoteConfig.getString("show_advertisement_change_server")));
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                    }
                }
            });


        } catch (Exception e) {
            Toast("Please try again");
        }
    }


    /**
     * Sets the connecting label, replaces any earlier countdown dialog and timer so only one
     * countdown runs, and calls change_server when 20 seconds pass without a connection. The
     * server id is read back from Prefs, where connectVPN or a scan stored it. With id 7 the
     * request goes to the base URL plus "vpnc.php?desiredid=7".
     */
    private void connect() {
        connectAction.setTextSize(22);
        connectAction.setText(R.string.connecting_action);
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_connect, null);
        final TextView countDownTextView = (TextView) view.findViewById(R.id.countdown);


        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("")
                .cancelable(false)
                .customView(view, false)
                .build();
        if (modalDialog != null) {
            modalDialog.dismiss();
        }

        modalDialog = dialog;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(DEFAULT_COUNTDOWN_VALUE * 1000, 1000) {
            public void onTick(long leftTimeInMilliseconds) {
                long seconds = leftTimeInMilliseconds / 1000;
                countDownTextView.setText(String.valueOf(seconds));
            }

            public void onFinish() {
                change_server();
            }
        };
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        countDownTimer.start();
        serverId = Prefs.instance().getInt("DEFAULT_SERVER_ID", -1);
        String cmdURL = VPNServerClient.baseUrl() + "vpnc.php?desiredid=" + serverId;
        if (!isUnlimitedVip) {
        }
        Log(cmdURL);


        StringRequest stringReq =
                new StringRequest(Request.Method.GET,
                        cmdURL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String result) {
                                // An error reply is only logged; the countdown keeps running and
                                // opens the change-server dialog when it ends.
                                if (result.startsWith(getString(R.string.vpnerror))) {
                                    Log(result.replaceAll(getString(R.string.vpnerror), ""));
                                } else {
                                    // Response lines are separated by '#', each prefixed with its field name
                                    String[] lines = result.split("#");
                                    // replaceAll removes every occurrence of the prefix; none of
                                    // these prefixes contains regex metacharacters. onConnect runs
                                    // as soon as the VPNConfig line is seen, so the user and
                                    // password lines must come before it. Example:
                                    // "VPNUser:u#VPNPassword:p#VPNConfig:client<br>dev tun" stores
                                    // u and p and passes "client\r\ndev tun".
                                    for (int i = 0; i < lines.length; i++) {
                                        if (lines[i].startsWith("VPNUser:")) {
                                            String value = lines[i].replaceAll("VPNUser:", "");
                                            Log("Got VPN user :" + value);
                                            jailbreakVpn.setUserName(value);
                                        } else if (lines[i].startsWith("VPNPassword:")) {
                                            String value = lines[i].replaceAll("VPNPassword:", "");
                                            Log("Got VPN password");

                                            jailbreakVpn.setPassWord(value);
                                        } else if (lines[i].startsWith("VPNConfig:")) {
                                            // The server sends line breaks as "<br>", and they are
                                            // turned back into CRLF so the parser gets one
                                            // directive per line.
                                            String config = lines[i].replaceAll("VPNConfig:", "").replaceAll("<br>", "\r\n");
                                            jailbreakVpn.setConfig(config);
                                            onConnect(config);
                                        }
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    // A network failure offers Retry, which calls connect again and replaces the
                    // timer and dialog, or Exit, which tears down the countdown and finishes the
                    // activity. The countdown keeps running while this dialog is open.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log("internet_not_available");
                        try {
                            new MaterialDialog.Builder(MainActivity.this)
                                    .title(R.string.alert_no_internet_title)
                                    .content(R.string.alert_no_internet_message)
                                    .cancelable(true)
                                    .positiveText(R.string.alert_no_internet_retry)
                                    .negativeText(R.string.alert_no_internet_exit)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            connect();
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            ForceCancelTimer();
                                            finish();
                                        }
                                    })
                                    .show();
                        } catch (Exception e) {
                            Toast("Please try again");
                        }

                    }
                });
        // The tag lets disconnect cancel this request while it is still pending.
        stringReq.setTag(TAG);
        queue.add(stringReq);
    }

    /**
     * The steps run in order inside one try: if countDownTimer is null, the first call throws, the
     * dialog dismissal and disconnect are skipped, and a timeout toast is shown instead.
     */
    private void ForceCancelTimer() {
        try {
            Log("Forcecanceling Timer");
            countDownTimer.cancel();
            countDownTimer = null;
            modalDialog.dismiss();
            disconnect();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Connection timeout", Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Writes the config text to the app's files directory under CustomerConfig.Config_File_Name,
     * creating the parent directory if needed. A write failure is logged and stops the connection
     * there. A profile parsed from the file is then registered and started.
     */
    private void onConnect(String data) {
        try {

            String name = getFilesDir().getPath() + "/" + CustomerConfig.Config_File_Name;
            Log("using config from : " + name);
            File configDir = new File(name.substring(0, name.lastIndexOf("/")));
            if (!configDir.exists()) {
                configDir.mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(name);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            Log("Couldn't save vpn config : " + e.getMessage());
            return;
        }
        VpnProfile vp = onSelectVPNProfile();
        if (vp != null) {
            onSaveProfile(vp);
            startVPN();
        } else {
            Log("Vpn config is null!");
        }
    }

    /**
     * A profile failing checkProfile stops here without any message. VpnService.prepare returns an
     * intent only when the user still has to grant VPN permission; a null result means it is
     * already granted, so the permission result handler is called directly with RESULT_OK.
     */
    private void startVPN() {
        ProfileManager.getInstance(this).saveProfile(this, mSelectedProfile);

        if (mSelectedProfile.checkProfile(this) != R.string.no_error_found)
            return;

        Intent intent = VpnService.prepare(this);

        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_password, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(70, RESULT_OK, null);
        }
    }


    /**
     * Gives the profile a name unique among existing profiles, adds it, persists it and the
     * profile list, and then makes it the selected profile for startVPN.
     */
    private void onSaveProfile(VpnProfile vp) {

        ProfileManager vpl = ProfileManager.getInstance(this);
        CommonUtils.setUniqueProfileName(this, vpl, vp);
        vpl.addProfile(vp);
        vpl.saveProfile(this, vp);
        vpl.saveProfileList(this);

        mSelectedProfile = vp;

    }

    /**
     * Launches OpenVPN off the main thread with the selected profile; a NullPointerException, such
     * as one from a missing profile, is caught and logged.
     */
    private class startOpenVpnThread extends Thread {


        @Override
        public void run() {
            try {

                VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext());
            } catch (NullPointerException e) {
                Log.d("startOpenVpnThread ex", e.getMessage());
            }
        }
    }

    /**
     * A missing config file shows an error dialog but execution continues; opening the file then
     * throws an IOException and null is returned. On success, file references for the CA, client
     * certificate, key, TLS auth and PKCS12 are embedded into the profile, and the credentials
     * from the server reply are set on it.
     */
    private VpnProfile onSelectVPNProfile() {
        VpnProfile profile =null;
        String name = getFilesDir().getPath() + "/" + CustomerConfig.Config_File_Name;
        File f = new File(name);
        if (!f.exists()) {
            CommonUtils.showDialog(this, "Error", "The Config File does not exist.", R.drawable.icon_user);
        }

        try {
            InputStream pData = new FileInputStream(f);
            ConfigParser cp = new ConfigParser();
            InputStreamReader isr = new InputStreamReader(pData);
            cp.parseConfig(isr);
            isr.close();
            profile = cp.convertProfile();
            profile.mCaFilename = CommonUtils.embedFile(profile.mCaFilename);
            profile.mClientCertFilename = CommonUtils.embedFile(profile.mClientCertFilename);
            profile.mClientKeyFilename = CommonUtils.embedFile(profile.mClientKeyFilename);
            profile.mTLSAuthFilename = CommonUtils.embedFile(profile.mTLSAuthFilename);
            profile.mPKCS12Filename = CommonUtils.embedFile(profile.mPKCS12Filename, true);

            profile.mUsername = jailbreakVpn.getUserName();
            profile.mPassword = jailbreakVpn.getPassWord();

        } catch (IOException e) {
            Log("Couldn't set vpn config : " + e.getMessage());
            profile = null;
        } catch (ConfigParser.ConfigParseError e) {
            Log("Couldn't set vpn config : " + e.getMessage());
            profile = null;
        }


        return profile;

    }

    @Override
    public void updateState(final String state, String logmessage, final int resid, final VpnStatus.ConnectionStatus level) {
        // State updates can arrive off the main thread, so all handling is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{



                // An authentication failure goes straight to the change-server dialog. The ending
                // states bill a session that was CONNECTED and always leave DISCONNECTED. The
                // intermediate connection steps and reconnecting show the connecting label;
                // reconnecting also logs an analytics event with the server id.
                switch (resid) {
                    case R.string.state_auth_failed:
                        change_server();
                        break;
                    case R.string.unknown_state:
                    case R.string.state_exiting:
                    case R.string.state_disconnected:
                    case R.string.state_noprocess:
                        // A tunnel that ends while CONNECTED (dropped, or stopped outside this
                        // screen) is billed and shown as the disconnect dialog would do it.
                        if (connectionState == ConnectionState.CONNECTED) {
                            currentSessionTraffic = mService.totalTraffic / (1024 * 1024);
                            if (currentSessionTraffic < 1) {
                                currentSessionTraffic = 1f;
                            }
                            disconnect();
                        }
                        connectionState = ConnectionState.DISCONNECTED;
                        break;
                    case R.string.state_resolve:
                    case R.string.state_connecting:
                    case R.string.state_wait:
                    case R.string.state_tcp_connect:
                    case R.string.state_auth:
                    case R.string.state_get_config:
                    case R.string.state_assign_ip:
                    case R.string.state_add_routes:
                        connectBackgroundLayout.setBackgroundResource(R.drawable.off_btn_bg);
                        connectAction.setTextSize(22);
                        connectAction.setText(R.string.connecting_action);
                        break;
                    case R.string.state_reconnecting:
                        connectAction.setTextSize(22);
                        connectAction.setText(R.string.connecting_action);
                        connectBackgroundLayout.setBackgroundResource(R.drawable.off_btn_bg);

                        Bundle reconnectingParam = new Bundle();
                        reconnectingParam.putInt("server_id", MainActivity.this.serverId);
                        mFirebaseAnalytics.logEvent("reconnecting", reconnectingParam);
                        break;
                    case R.string.state_connected:
                        connectAction.setTextSize(35);
                        connectAction.setText(R.string.connected_action);
                        // Only the first connected report after another state shows an ad, logs
                        // the event and opens ConnectedActivity; a repeated report while already
                        // CONNECTED just redraws the label.
                        if (connectionState != ConnectionState.CONNECTED) {
                            showInternestialAd(false);

                            Bundle param = new Bundle();
                            param.putInt("server_id", serverId);
                            mFirebaseAnalytics.logEvent("Connected", param);
                            Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                            MainActivity.this.startActivity(intent);
                            connectionState = ConnectionState.CONNECTED;
                            connectBackgroundLayout.setBackgroundResource(R.drawable.off_btn_bg);
                        }
                        try {
                            countDownTimer.cancel();
                            modalDialog.dismiss();
                        } catch (Exception e) {
                            // timer or dialog may already be gone
                        }
                        break;
                }
                }
                catch(Exception e){
                    // Anything thrown while updating views is logged under this message.
                    MainActivity.this.Log("Activity is already dead");
                }
                // Every state, handled or not, is logged and sent as an analytics event named by
                // the state text.
                MainActivity.this.Log(getString(resid));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration and binding happen on every resume and onPause undoes both;
        // BIND_AUTO_CREATE creates the service if it is not already running.
        VpnStatus.addStateListener(this);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        updateUITrafficBalance();


    }

    /**
     * Writes a verbose log line and an analytics event named by the message with no parameters;
     * mFirebaseAnalytics must already be set, which onCreate does before its first call here.
     */
    public void Log(String data) {
        Log.v("jailbreakTAG", data);
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(data, params);

    }

    @Override
    protected void onPause() {
        // Unbinding here means mService is not updated by this binding while paused.
        unbindService(mConnection);
        VpnStatus.removeStateListener(this);
        super.onPause();

        // An app sheet still open when leaving is dismissed and its entries dropped without being
        // saved.
        for (Dialog d : dialogs) {
            d.dismiss();
        }

        dialogs.clear();
        appInfoList.clear();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate when the activity is recreated.
        outState.putSerializable(STATE, connectionState);
        outState.putFloat(CURRENT_TRAFFIC, currentSessionTraffic);
    }

    /**
     * Offline, it moves to RETRY_SCAN and shows the network settings panel. Online, it moves to
     * SCAN, spins a progress image on the flag view and asks initServerInfo to pick a default
     * server, which later returns the state to DISCONNECTED. initUi redraws for either outcome.
     */
    private void startScan() {
        if (!isOnline()) {
            connectionState = ConnectionState.RETRY_SCAN;
            networkConnectionLayout.setVisibility(View.VISIBLE);
        } else {
            connectionState = ConnectionState.SCAN;
            chooseServerImageView.setImageResource(R.drawable.icon_progressbar);
            Animation startRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            chooseServerImageView.startAnimation(startRotateAnimation);
            Toast.makeText(this, R.string.main_notify_no_p2p, Toast.LENGTH_LONG).show();
            initServerInfo(true);
        }
        initUi();
    }

    @OnClick(R.id.open_wifi)
    protected void openWiFiSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @OnClick(R.id.open_mobile)
    protected void openMobileDataSettings() {
        startActivity(new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS));
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // The active network must exist, be available and be connected; no active network counts
        // as offline.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    /**
     * Fetches the server list asynchronously. A response replaces all stored servers, free ones
     * with the paid flag false and paid ones with true. When isFirstStart is set, the first paid
     * server for VIP users or the first free one otherwise becomes the default and the state
     * returns to DISCONNECTED. An empty list hides the flag and leaves connectionState as it was.
     */
    private void initServerInfo(boolean isFirstStart) {
        Call<ServerResponse> response = VPNServerClient.getService().servers();
        response.enqueue(new retrofit2.Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, retrofit2.Response<ServerResponse> response) {
                // An HTTP error status has no body; it is handled as a failure and the stored
                // servers are kept.
                if (response.body() == null) {
                    onFailure(call, new retrofit2.HttpException(response));
                    return;
                }
                RealmHelper.clearServers();
                for (Server server : response.body().freeServers) {
                    RealmHelper.createServer(
                            server.id,
                            server.countryCode,
                            server.countryName,
                            server.cityName,
                            server.load, false);
                }

                for (Server server : response.body().paidServers) {
                    RealmHelper.createServer(
                            server.id,
                            server.countryCode,
                            server.countryName,
                            server.cityName,
                            server.load, true);
                }

                if (isFirstStart) {
                    List<Server> servers;
                    if (isUnlimitedVip) {
                        servers = response.body().paidServers;
                    } else {
                        servers = response.body().freeServers;
                    }
                    if (servers.size() > 0) {
                        serverId = servers.get(0).id;
                        String countryCode = servers.get(0).countryCode;
                        Prefs.instance().putInt("DEFAULT_SERVER_ID", serverId);
                        Prefs.instance().putString("DEFAULT_SERVER_COUNTRY_CODE", countryCode);
                        stopChooseServerAnimation();
                        initChooseServerButton(countryCode);
                        trafficRestTextView.setVisibility(View.VISIBLE);
                        connectionState = ConnectionState.DISCONNECTED;
                        initUi();
                    } else {
                        chooseServerImageView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // A failed fetch stops the spinner, returns to DISCONNECTED and hides the flag,
                // also for a plain refresh with isFirstStart false.
                stopChooseServerAnimation();
                connectionState = ConnectionState.DISCONNECTED;
                initUi();
                chooseServerImageView.setVisibility(View.GONE);
            }
        });
    }

    private void stopChooseServerAnimation() {
        // Removes only the rotation; the progress image stays until initChooseServerButton sets a
        // flag.
        chooseServerImageView.clearAnimation();
    }

    private void initChooseServerButton(String countryCode) {
        // TextUtils.isEmpty covers both null and "", and either shows the warning icon.
        if (!TextUtils.isEmpty(countryCode)) {
            chooseServerImageView.setImageResource(ServerUtils.getServerFlagByCode(countryCode));
        } else {
            chooseServerImageView.setImageResource(R.drawable.warning);
        }
    }


    /**
     * Stops the 2-second balance poll posted in onCreate, and releases the close receiver and the
     * request queue made there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(trafficHandler != null) {trafficHandler.removeCallbacksAndMessages(null);}
        unregisterReceiver(closeReceiver);
        // Stopping the queue after a request is still pending means its listeners are not called.
        queue.stop();
    }

    /**
     * Ids of 0 or less, including the -1 used for an unset preference, are rejected with a toast.
     * A valid id is stored because connect reads it back from Prefs, and the CONNECTING state
     * steers startConnection into connect; id 12 stores 12 and connects to it.
     */
    private void connectVPN(int serverId) {
        if (serverId > 0) {
            Prefs.instance().putInt("DEFAULT_SERVER_ID", serverId);
            connectionState = ConnectionState.CONNECTING;
            Log("Trying to connect");
            startConnection();
        } else {
            Toast.makeText(this, R.string.incorrect_server_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilt after the app sheet is saved, so the grid reflects the newly stored apps.
     */
    private void initAdapter() {
        AppSheetAdapter appSheetAdapter = new AppSheetAdapter(
                new VPNSheetActionsBuilder()
                        .setupCopy(this)
                        .getShareActions(), MainActivity.this, this);
        appSheetRecyclerView.setAdapter(appSheetAdapter);
        appSheetAdapter.setListener(MainActivity.this);
    }

    /**
     * Builds the editable app list: stored apps first, with icons from their stored or derived
     * drawable name when not installed and from the package otherwise, then each launcher app that
     * is neither stored nor this app. Stored entries and launcher-only entries differ in the third
     * Builder flag. OK replaces all stored apps with entries whose isShowed is set, keeping an
     * icon resource name only for apps that are not installed, and rebuilds the grid.
     */
    private void showAppSheet() {
        View dialogContent = View.inflate(this, R.layout.dialog_servers, null);
        RecyclerView appRecycler = (RecyclerView) dialogContent.findViewById(R.id.servers_recycler);
        appRecycler.setLayoutManager(new LinearLayoutManager(this));
        appRecycler.addItemDecoration(new DividerItemDecoration(this,
                1));
        Resources res = getResources();
        for (App app : RealmHelper.getApps()) {
            if (!app.isInstalled()) {
                String iconRes = app.getIconResource();
                if (iconRes == null) {
                    iconRes = ShareUtils.getIconByPackageName(res, app.getPackageName());
                }
                appInfoList.add(
                        new AppInfo.Builder(app.getName(), app.getPackageName(), true, false)
                                .setIconRes(res.getIdentifier(iconRes, "drawable", getPackageName()))
                                .build());
            } else {
                appInfoList.add(
                        new AppInfo.Builder(app.getName(), app.getPackageName(), true, true)
                                .setIcon(AppUtils.getIconFromPackageName(this, app.getPackageName()))
                                .build());
            }
        }
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> packages = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo info : packages) {
            String name = info.loadLabel(pm).toString();
            String packageName = info.activityInfo.packageName;
            // A package already stored is skipped, so no app appears twice in the list.
            if (RealmHelper.getAppsByPackageName(packageName).size() <= 0
                    && !TextUtils.equals(packageName, getPackageName())) {
                appInfoList.add(
                        new AppInfo.Builder(name, packageName, false, true)
                                .setIcon(AppUtils.getIconFromPackageName(this, packageName))
                                .build());
            }
        }
        appRecycler.setAdapter(new AppShowDialogAdapter(appInfoList));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled by touch or Back, so it ends through a button or the
        // dismissal in onPause.
        Dialog dialog = builder.setCancelable(false)
                .setTitle(getString(R.string.add_dialog_title))
                .setView(dialogContent)
                .setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appInfoList.clear();
                    }
                }).setPositiveButton(getString(R.string.ok_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RealmHelper.clearApps();
                        for (AppInfo appInfo : appInfoList) {
                            if (appInfo.isShowed) {
                                RealmHelper.createApp(appInfo.name,
                                        appInfo.packageName,
                                        appInfo.isInstalled,
                                        appInfo.isInstalled
                                                ? null
                                                : MainActivity.this.getResources().getResourceName(appInfo.iconRes));
                            }
                        }
                        appInfoList.clear();
                        initAdapter();
                    }
                }).create();
        dialogs.add(dialog);
        dialog.show();
    }

    private void initUserState() {
    }

    /**
     * VIP users get nothing. Otherwise the Facebook ad is shown if loaded; if not, its load is
     * started and the first then the second Google unit is shown if ready, else a failure event is
     * logged. Loads and listeners are then set up again on each call, replacing the earlier
     * listeners. Any exception is swallowed.
     */
    private void showInternestialAd(boolean showAdOnLoaded) {
        try {
            if (!isUnlimitedVip) {
                if (mInterstitialAdfb.isAdLoaded()) {
                    mInterstitialAdfb.show();
                } else {
                    mInterstitialAdfb.loadAd();
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else if (mInterstitialAd2.isLoaded()) {
                        mInterstitialAd2.show();
                    } else {
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("every_ad_failed_to_show", params);
                    }
                }

                // When showAdOnLoaded is true, each unit shows itself as soon as it loads (Facebook
                // after a 5-second delay). Every call in this file passes false.
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);

                // When this unit loads or fails, the second unit is requested if it is not already
                // loaded; opening this unit requests its next ad, so a fresh one is loading while
                // the current one is on screen.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                        if (!mInterstitialAd2.isLoaded()) {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mInterstitialAd2.loadAd(adRequest);
                            try {

                                if (showAdOnLoaded) {
                                    mInterstitialAd.show();
                                }

                            } catch (Exception e) {

                            }
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("ad_failed_to_load", params);
                        // Code to be executed when an ad request fails.
                        if (!mInterstitialAd2.isLoaded()) {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mInterstitialAd2.loadAd(adRequest);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("ad_opened", params);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdClosed() {
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("ad_closed", params);
                    }
                });


                AdRequest adRequest2 = new AdRequest.Builder().build();

                mInterstitialAd2.loadAd(adRequest2);

                // Mirrors the first unit's listener: load or failure requests the first unit if
                // needed, and opening requests this unit's next ad.
                mInterstitialAd2.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                        if (!mInterstitialAd.isLoaded()) {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            try {
                                if (showAdOnLoaded) {
                                    mInterstitialAd2.show();
                                }
                            } catch (Exception e) {

                            }
                            mInterstitialAd.loadAd(adRequest);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("ad_failed_to_load", params);
                        // Code to be executed when an ad request fails.
                        if (!mInterstitialAd.isLoaded()) {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mInterstitialAd.loadAd(adRequest);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd2.loadAd(adRequest);
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("ad_opened", params);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdClosed() {
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("ad_closed", params);
                    }
                });


                // Dismissal starts loading the next Facebook ad. Each load schedules a task on a
                // new Timer, which runs on that timer's thread rather than the main thread, 5
                // seconds later.
                mInterstitialAdfb.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("fb_interestial_displayed", params);
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        mInterstitialAdfb.loadAd();
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("fb_interestial_clicked", params);
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("ad_failed_to_load", params);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        Bundle params = new Bundle();
                        params.putString("location", "Interestial");
                        mFirebaseAnalytics.logEvent("fb_interestial_loaded", params);
                        Timer timer = new Timer();

                        timer.schedule(new TimerTask() {

                            @Override

                            public void run()

                            {

                                try {
                                    if (showAdOnLoaded) {
                                        mInterstitialAdfb.show();
                                    }
                                } catch (Exception e) {

                                }

                            }

                        }, 5000);

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                });
        }
        } catch (Exception e) {

        }
    }

    /**
     * SCAN and RETRY_SCAN are the server-search states; as an enum the value is Serializable,
     * which lets onSaveInstanceState store it in the bundle.
     */
    private enum ConnectionState {
        CONNECTED, DISCONNECTED, SCAN, RETRY_SCAN, CONNECTING;
    }
}
