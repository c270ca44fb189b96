/*
 * Lists TestPoint servers with name, city and distance. The row whose id matches the selected
 * server is coloured purple and all others white. A tap records that row as selected and reports
 * it to the OnRowClickListener. The highlight is worked out only at bind time, and nothing here
 * notifies RecyclerView after a tap, so a new highlight appears only once rows are rebound.
 */
package com.gartaren.speedtest.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaren.speedtest.core.serverSelector.TestPoint;
import com.gartaren.speedtest.ui.common.OnRowClickListener;

import java.util.List;

import vn.brirebex.ispeed.R;

public class ServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<TestPoint> results;
    private Context mContext;
    private TestPoint selectedTp;
    private OnRowClickListener listener;
    /**
     * Holds -1 until a row is tapped, and afterwards the bind-time position of the last tapped
     * row.
     */
    private int selectedPosition = -1;

    public ServerAdapter(Context context,List<TestPoint> results, TestPoint selectedTp, OnRowClickListener listener) {
        this.results = results;
        this.mContext = context;
        this.selectedTp = selectedTp;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.server_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder viewHolder = (MyViewHolder) holder;
        final TestPoint item = results.get(position);
        // Matching is by id, not reference, so a TestPoint object from another list with the same
        // id still highlights, and a null selection highlights nothing. Both branches set a colour
        // so a recycled row drops an earlier highlight.
        if (selectedTp != null && item.getId() == selectedTp.getId()) {
            viewHolder.txtServerName.setTextColor(Color.parseColor("#D96FFF"));
        } else {
            viewHolder.txtServerName.setTextColor(Color.parseColor("#FFFFFF"));
        }
        viewHolder.txtServerName.setText(item.getName());
        viewHolder.txtAddress.setText(item.getCity());
        viewHolder.txtDistance.setText(item.getDistance());
        viewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured at bind time, so it matches the row's current
                // index only while the list is unchanged since that bind.
                selectedPosition = position;
                selectedTp = results.get(position);
                listener.onRowClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtServerName;
        public TextView txtAddress;
        public TextView txtDistance;
        public LinearLayout item;

        public MyViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            txtServerName = view.findViewById(R.id.txtServerName);
            txtAddress = view.findViewById(R.id.txtAddress);
            txtDistance = view.findViewById(R.id.txtDistance);
        }
    }
}
