package com.soldelin.appvpn.share;

import com.soldelin.appvpn.TextActivity;
import com.soldelin.zenvpn.R;

public class GetMoreUsageActivity extends TextActivity {

    public GetMoreUsageActivity() {
        super(R.string.more_usage_text);
    }
}
