package com.soldelin.appvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import apiserver.ApiServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test against a fresh stand-in API server and starts the app as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer api;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void startApi() throws Exception {
        api = ApiServer.start(0, new File("stubs/apiserver/servers.csv"));
    }

    /**
     * Ends the screen and the service as Android would, so neither a screen nor a tunnel of this
     * test reaches the next one through the static VPN state listeners.
     */
    @After
    public void stopApi() {
        if (controller != null) {
            controller.pause().stop().destroy();
            Host.service.onDestroy();
        }
        api.stop();
    }

    /** Starts the main screen against apiBaseUrl and waits until its server scan has ended. */
    protected MainActivity start(String apiBaseUrl) throws Exception {
        controller = Host.launch(apiBaseUrl);
        main = controller.get();
        await(() -> !"SCANNING".equals(label()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main;
    }

    protected MainActivity start() throws Exception {
        return start(api.baseUrl());
    }

    protected String label() {
        return main.connectAction.getText().toString();
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(Host.await(condition));
    }

    /** A tap; the main looper then runs, as ButterKnife's debounce waits for it. */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user allows the system's VPN permission request that a connect raises. */
    protected void allowVpn() throws Exception {
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent permission = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected int flag() {
        return shadowOf(main.chooseServerImageView.getDrawable()).getCreatedFromResId();
    }
}
