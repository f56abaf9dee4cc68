package com.soldelin.appvpn.vip;

import com.soldelin.appvpn.TextActivity;
import com.soldelin.zenvpn.R;

public class GetVipActivity extends TextActivity {

    public GetVipActivity() {
        super(R.string.vip_offer_text);
    }
}
