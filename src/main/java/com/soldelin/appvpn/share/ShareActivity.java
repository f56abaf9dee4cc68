package com.soldelin.appvpn.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.soldelin.appvpn.TextActivity;
import com.soldelin.appvpn.utils.AppUtils;
import com.soldelin.zenvpn.R;

public class ShareActivity extends TextActivity {

    public ShareActivity() {
        super(R.string.share_message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button share = (Button) findViewById(R.id.action);
        share.setText(R.string.share_action);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text,
                                AppUtils.openPlayStore(ShareActivity.this, getPackageName()).getDataString()));
                startActivity(Intent.createChooser(intent, getString(R.string.share_action)));
            }
        });
    }
}
