/*
 * Shows notifications loaded from the inherited realm in a vertical list, where an item swiped
 * left is removed through the adapter. A header button calls Notify.updateMany and then redraws
 * the list. The activity and the adapter work from the same notifyList, so swipe handling and the
 * reload both depend on the two staying in step.
 */
package com.gartaren.speedtest.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener;
import com.gartaren.speedtest.model.Notify;
import com.gartaren.speedtest.ui.adapter.NotifyAdapter;

import java.util.List;

import vn.brirebex.ispeed.R;

public class NotifyActivity extends BaseActivity {

    private static final String TAG = "NotifyActivity";
    private DragDropSwipeRecyclerView rvList;
    private List<Notify> notifyList;
    private NotifyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);

        ImageButton btnBack = findViewById(R.id.img_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Loaded before the adapter is built, because the adapter is constructed with this list
        // and the realm.
        notifyList = Notify.all(realm);
        rvList = findViewById(R.id.rvList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(NotifyActivity.this);
        adapter = new NotifyAdapter(this, notifyList, realm);
        rvList.setLayoutManager(layoutManager);
        rvList.setAdapter(adapter);
        rvList.setOrientation(DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING);
        // Only rightward swipes are disabled, so a leftward swipe is what reaches the swipe
        // listener.
        rvList.disableSwipeDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.RIGHT);
        // With both up and down dragging disabled, a vertical list has no drag direction left, so
        // items cannot be reordered.
        rvList.disableDragDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.UP);
        rvList.disableDragDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.DOWN);

        rvList.setSwipeListener(new OnItemSwipeListener<Object>() {
            @Override
            public boolean onItemSwiped(int position, OnItemSwipeListener.SwipeDirection direction, Object item) {
                // The id is read from the activity's notifyList at the swiped position, which
                // assumes it matches the adapter's current order.
                adapter.remove(position, notifyList.get(position).getId());
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        ImageButton btnReadAll = findViewById(R.id.btn_read_all);
        btnReadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Notify.updateMany(realm);
                // Reassigned so later swipe lookups index the reloaded list that the adapter now
                // holds.
                notifyList = Notify.all(realm);
                adapter.reset(notifyList);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
