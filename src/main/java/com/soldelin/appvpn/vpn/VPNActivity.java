package com.soldelin.appvpn.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldelin.appvpn.Realm.RealmHelper;
import com.soldelin.appvpn.pref.Prefs;
import com.soldelin.appvpn.vpn.model.Server;
import com.soldelin.zenvpn.R;

/**
 * Lists the stored servers of the user's tier; a pick returns its id as SERVER_ID.
 */
public class VPNActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);
        boolean isVip = Prefs.instance().getLong("VIP_EXPIRATION_DATE", -1L) > System.currentTimeMillis();
        final ArrayAdapter<Server> adapter = new ArrayAdapter<Server>(this, 0, RealmHelper.getServers(isVip)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_server, parent, false);
                }
                Server server = getItem(position);
                ((ImageView) convertView.findViewById(R.id.server_flag))
                        .setImageResource(ServerUtils.getServerFlagByCode(server.countryCode));
                ((TextView) convertView.findViewById(R.id.server_name))
                        .setText(server.countryName + ", " + server.cityName);
                ((TextView) convertView.findViewById(R.id.server_load))
                        .setText(getString(R.string.server_load, server.load));
                return convertView;
            }
        };
        ListView list = (ListView) findViewById(R.id.servers_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Server server = adapter.getItem(position);
                Prefs.instance().putString("DEFAULT_SERVER_COUNTRY_CODE", server.countryCode);
                setResult(RESULT_OK, new Intent().putExtra("SERVER_ID", server.id));
                finish();
            }
        });
    }
}
