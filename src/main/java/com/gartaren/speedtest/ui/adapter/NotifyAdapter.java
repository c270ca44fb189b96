/*
 * Shows Notify records in a drag-and-swipe list, styling unread ones white with a visible marker
 * and read ones grey with the marker hidden. The adapter keeps its own reference to the list it
 * also gives the library through setDataSet. remove and reset update that reference and pass it to
 * the library again, so both see the same rows. remove also deletes the record from the Realm
 * supplied by the caller.
 */
package com.gartaren.speedtest.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;
import com.gartaren.speedtest.core.base.Utils;
import com.gartaren.speedtest.model.Notify;

import io.realm.Realm;

import java.util.List;

import vn.brirebex.ispeed.R;

public class NotifyAdapter extends DragDropSwipeAdapter<Notify, NotifyAdapter.MyViewHolder> {

    public class MyViewHolder extends DragDropSwipeAdapter.ViewHolder {
        public TextView itemText;
        public TextView tvDatetime;
        public LinearLayout item;
        public View viewActive;

        public MyViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            itemText = view.findViewById(R.id.item_text);
            tvDatetime = view.findViewById(R.id.tvDatetime);
            viewActive = view.findViewById(R.id.viewActive);
        }
    }

    private Context mContext;
    private Realm realm;
    private List<Notify> notifyList;

    /**
     * This constructor leaves the list, context and realm null, so reset must supply a list before
     * remove is used.
     */
    public NotifyAdapter() {
        super();
    }

    public NotifyAdapter(Context context, List<Notify> notifyList, Realm realm) {
        this.mContext = context;
        setDataSet(notifyList);
        this.notifyList = notifyList;
        this.realm = realm;
    }

    @Override
    protected MyViewHolder getViewHolder(View v) {
        return new MyViewHolder(v);
    }

    @Override
    protected View getViewToTouchToStartDraggingItem(Notify item, MyViewHolder viewHolder, int position) {
        // Returning null supplies no separate drag handle view for any row.
        return null;
    }

    @Override
    protected void onBindViewHolder(Notify item, MyViewHolder viewHolder, int position) {
        viewHolder.itemText.setText(item.getTitle());
        viewHolder.tvDatetime.setText(Utils.convertDateString(item.getDatetime()));
        // Both branches set text colours and marker visibility, so a recycled holder never keeps
        // the previous item's read state.
        if (item.isRead()) {
            viewHolder.itemText.setTextColor(Color.parseColor("#B1B0B0"));
            viewHolder.tvDatetime.setTextColor(Color.parseColor("#B1B0B0"));
            viewHolder.viewActive.setVisibility(View.GONE);
        } else {
            viewHolder.itemText.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.tvDatetime.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.viewActive.setVisibility(View.VISIBLE);
        }
    }

    /**
     * position indexes notifyList and id is the storage key. The record is deleted from Realm
     * first, then the row is dropped from memory, the list is handed back to the library and the
     * whole list is redrawn.
     */
    public void remove(int position, int id) {
        Notify.delete(realm, id);
        notifyList.remove(position);
        setDataSet(notifyList);
        notifyDataSetChanged();
    }

    /**
     * Swaps the list reference, so later remove calls act on the new list.
     */
    public void reset(List<Notify> notifyList) {
        this.notifyList = notifyList;
        setDataSet(notifyList);
        notifyDataSetChanged();
    }

}
