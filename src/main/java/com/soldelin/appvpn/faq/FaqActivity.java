package com.soldelin.appvpn.faq;

import com.soldelin.appvpn.TextActivity;
import com.soldelin.zenvpn.R;

public class FaqActivity extends TextActivity {

    public FaqActivity() {
        super(R.string.faq_text);
    }
}
