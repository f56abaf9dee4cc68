package com.soldelin.appvpn.appsheet;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.zenvpn.R;

import java.util.List;

public class AppShowDialogAdapter extends RecyclerView.Adapter<AppShowDialogAdapter.Holder> {
    private final List<AppInfo> apps;

    public AppShowDialogAdapter(List<AppInfo> apps) {
        this.apps = apps;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_show, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AppInfo app = apps.get(position);
        if (app.icon != null) {
            holder.icon.setImageDrawable(app.icon);
        } else {
            holder.icon.setImageResource(app.iconRes);
        }
        holder.name.setText(app.name);
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(app.isShowed);
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                app.isShowed = checked;
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox check;

        Holder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.app_icon);
            name = (TextView) view.findViewById(R.id.app_name);
            check = (CheckBox) view.findViewById(R.id.app_check);
        }
    }
}
