/*
 * Binds a list of TestPoint entries into RecyclerView rows showing name, city and distance, and
 * hands the tapped entry to an OnRowClickListener. The adapter stores a reference to the caller's
 * list rather than a copy, so changes to that list appear only after the caller notifies the
 * adapter.
 */
package com.gartaren.speedtest.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaren.speedtest.core.serverSelector.TestPoint;
import com.gartaren.speedtest.ui.common.OnRowClickListener;

import java.util.ArrayList;

import vn.brirebex.ispeed.R;

public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Backing list whose size is the row count.
     */
    private ArrayList<TestPoint> results;
    private OnRowClickListener listener;

    public AddressAdapter(Context context, ArrayList<TestPoint> results, OnRowClickListener listener) {
        this.results = results;
        this.mContext = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Passing the parent with attachToRoot false lets the row's layout params resolve against
        // the RecyclerView while leaving attachment to it.
        View v = layoutInflater.inflate(R.layout.list_address_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder viewHolder = (MyViewHolder) holder;
        // The item fetched here is captured by the click listener, so a tap reports the entry
        // bound at this moment even if the list changes before the row is rebound.
        final TestPoint item = results.get(position);
        viewHolder.addressTxt.setText(item.getName());
        viewHolder.locTxt.setText(item.getCity());
        viewHolder.distanceTxt.setText(item.getDistance());
        // A new listener is set on every bind, replacing the one a recycled view held for its
        // previous item.
        viewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRowClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView addressTxt;
        public TextView locTxt;
        public TextView distanceTxt;
        public LinearLayout item;

        public MyViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            addressTxt = view.findViewById(R.id.addressTxt);
            locTxt = view.findViewById(R.id.locTxt);
            distanceTxt = view.findViewById(R.id.distanceTxt);
        }

    }
}
