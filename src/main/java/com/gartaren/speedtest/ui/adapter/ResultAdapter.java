/*
 * Lists saved Result records under one sticky header. Each row shows the date, the download and
 * upload speeds, the network label and a matching connection icon. Tapping a row opens
 * DetailHistoryActivity with that Result in the intent under "RESULT". getHeaderId returns 0 for
 * every position, so all rows share one header. addResult puts new results at the top,
 * removeResult drops one by id and reset empties the list, and each of them notifies RecyclerView.
 */
package com.gartaren.speedtest.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaren.speedtest.core.base.Utils;
import com.gartaren.speedtest.model.Result;
import com.gartaren.speedtest.ui.activity.DetailHistoryActivity;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

import vn.brirebex.ispeed.R;

public class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private List<Result> results;
    private Context mContext;

    public ResultAdapter(Context mContext, List<Result> results) {
        this.results = results;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // Every item view type inflates history_item, while the sticky header is built separately
        // in onCreateHeaderViewHolder.
        View v = layoutInflater.inflate(R.layout.history_item, viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        final MyViewHolder holder = (MyViewHolder) viewHolder;
        final Result item = results.get(position);
        holder.dateTxt.setText(Utils.convertDateString(item.getDatetime()));
        holder.downloadTxt.setText(Utils.format(mContext, item.getDownload()));
        holder.uploadTxt.setText(Utils.format(mContext, item.getUpload()));
        holder.serverTxt.setText(item.getNetwork());
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DetailHistoryActivity.class);
                // The whole Result goes into the extra, which compiles only if Result is
                // Serializable or Parcelable, and the detail screen reads it back under the same
                // "RESULT" key.
                intent.putExtra("RESULT", item);
                mContext.startActivity(intent);
            }
        });

        // A switch on a String throws NullPointerException when getNetwork() is null. Matching is
        // exact and case-sensitive, and any other label clears the icon a recycled row may hold.
        switch (item.getNetwork()) {
            case "2G":
                holder.imgConnectType.setImageResource(R.drawable.ic_2g);
                break;
            case "3G":
                holder.imgConnectType.setImageResource(R.drawable.ic_3g);
                break;
            case "4G":
                holder.imgConnectType.setImageResource(R.drawable.ic_4g);
                break;
            case "5G":
                holder.imgConnectType.setImageResource(R.drawable.ic_5g);
                break;
            case "LTE":
                holder.imgConnectType.setImageResource(R.drawable.ic_lte);
                break;
            case "WiFi":
                holder.imgConnectType.setImageResource(R.drawable.ic_wifi);
                break;
            default:
                holder.imgConnectType.setImageDrawable(null);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(@NonNull ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View v = layoutInflater.inflate(R.layout.history_header, viewGroup, false);
        return new HeaderViewHolder(v);
    }

    @Override
    public void onBindHeaderViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public long getHeaderId(int i) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Creates the list on first use when it is null, and inserts at index 0 so the newest result
     * is shown first. The full refresh after the insert notice rebinds every row.
     */
    public void addResult(Result result) {
        if (results == null) {
            results = new ArrayList<>();
        }
        results.add(0, result);
        notifyItemInserted(0);
        notifyDataSetChanged();
    }

    /**
     * Scans the whole list and keeps the last index whose id matches. For example, with ids [7, 3,
     * 7] and result id 7, pos ends at 2.
     */
    public void removeResult(Result result) {
        if (results == null) {
            results = new ArrayList<>();
        }
        if (results.size() > 0) {
            int pos = 0;
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).getId() == result.getId()) {
                    pos = i;
                }
            }
            results.remove(pos);
            notifyItemRemoved(pos);
            // After removal every row from pos onward moves up one place, so those rows are told
            // to rebind for their new positions.
            notifyItemRangeChanged(pos, getItemCount());
        }
    }

    /**
     * Clears the list in place, so any caller holding the same list also sees it empty.
     */
    public void reset() {
        results.clear();
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView serverTxt;
        public TextView dateTxt;
        public TextView downloadTxt;
        public TextView uploadTxt;
        public ImageView imgConnectType;
        public LinearLayout item;

        public MyViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            dateTxt = view.findViewById(R.id.dateTxt);
            downloadTxt = view.findViewById(R.id.downloadTxt);
            uploadTxt = view.findViewById(R.id.uploadTxt);
            serverTxt = view.findViewById(R.id.serverTxt);
            imgConnectType = view.findViewById(R.id.img_connect_type);
        }
    }

    /**
     * Looks up four text views in history_header, which onBindHeaderViewHolder leaves unchanged.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView serverTxt;
        public TextView dateTxt;
        public TextView downloadTxt;
        public TextView uploadTxt;

        public HeaderViewHolder(View view) {
            super(view);

            dateTxt = view.findViewById(R.id.dateTxt);
            downloadTxt = view.findViewById(R.id.downloadTxt);
            uploadTxt = view.findViewById(R.id.uploadTxt);
            serverTxt = view.findViewById(R.id.serverTxt);
        }
    }
}
