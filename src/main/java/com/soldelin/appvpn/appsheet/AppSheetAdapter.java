package com.soldelin.appvpn.appsheet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.zenvpn.R;

import java.util.List;

public class AppSheetAdapter extends RecyclerView.Adapter<AppSheetAdapter.Holder> {
    private final List<AppSheetAction> actions;
    private final Context context;
    private AppSheetActionListener listener;

    public interface AppSheetActionListener {
        void onItemClick(AppSheetAction action);
    }

    public AppSheetAdapter(List<AppSheetAction> actions, Context context, AppSheetActionListener listener) {
        this.actions = actions;
        this.context = context;
        this.listener = listener;
    }

    public void setListener(AppSheetActionListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context)
                .inflate(R.layout.item_app_sheet, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AppSheetAction action = actions.get(position);
        holder.icon.setImageDrawable(action.icon);
        holder.name.setText(action.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(action);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        Holder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.app_icon);
            name = (TextView) view.findViewById(R.id.app_name);
        }
    }
}
