package com.soldelin.appvpn;

import com.soldelin.zenvpn.R;

public class ConnectedActivity extends TextActivity {

    public ConnectedActivity() {
        super(R.string.connected_message);
    }
}
