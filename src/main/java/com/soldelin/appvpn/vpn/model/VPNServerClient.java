package com.soldelin.appvpn.vpn.model;

import android.os.Handler;
import android.os.Looper;

import com.soldelin.appvpn.pref.Prefs;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class VPNServerClient {

    /** The setting that points the API, server list and vpnc.php alike, at another base URL. */
    public static final String BASE_URL_KEY = "API_BASE_URL";
    public static final String DEFAULT_BASE_URL = "https://vpn-api.example/api/v2/";

    public interface VPNService {
        @GET("servers")
        Call<ServerResponse> servers();
    }

    public static String baseUrl() {
        return Prefs.instance().getString(BASE_URL_KEY, DEFAULT_BASE_URL);
    }

    /** Callbacks run on the main thread, as Retrofit does on a device. */
    public static VPNService getService() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build()
                .create(VPNService.class);
    }
}
