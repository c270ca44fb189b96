/*
 * Screen listing stored notifications, where a swipe deletes one through the adapter. Each time
 * the view is built it loads every Notify from Realm. When no Realm was passed in, it opens the
 * default instance and closes it in onDestroy. Each swipe removes the row at the swiped position,
 * using the id looked up from notifyList. The empty view is chosen once when the view is built,
 * and readAll can reload the data later.
 */
package com.gartaren.speedtest.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener;
import com.gartaren.speedtest.model.Notify;
import com.gartaren.speedtest.ui.adapter.NotifyAdapter;

import io.realm.Realm;

import java.util.List;

import vn.brirebex.ispeed.R;

public class NotifyFragment extends Fragment {
    private static final String TAG = "NotifyActivity";
    private Realm realm;
    private List<Notify> notifyList;
    private Context mContext;
    private NotifyAdapter adapter;
    private DragDropSwipeRecyclerView rvList;
    private TextView emptyView;
    private boolean ownRealm;

    public NotifyFragment() {
    }

    public NotifyFragment(Context context, Realm realm) {
        this.mContext = context;
        this.realm = realm;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notify, container, false);

        if (realm == null) {
            realm = Realm.getDefaultInstance();
            ownRealm = true;
        }
        // Read once per view; readAll replaces it with the list it hands the adapter.
        notifyList = Notify.all(realm);
        rvList = view.findViewById(R.id.rvList);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        adapter = new NotifyAdapter(mContext, notifyList, realm);
        rvList.setLayoutManager(manager);
        rvList.setAdapter(adapter);

        // Vertical list; with up and down dragging and right swipes turned off below, a left swipe
        // is the only gesture left.
        rvList.setOrientation(DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING);
        rvList.disableSwipeDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.RIGHT);
        rvList.disableDragDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.UP);
        rvList.disableDragDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.DOWN);
        rvList.setSwipeListener(new OnItemSwipeListener<Object>() {
            @Override
            public boolean onItemSwiped(int i, SwipeDirection swipeDirection, Object o) {
                // Position i indexes notifyList, so this list and the adapter's rows must stay in
                // the same order.
                adapter.remove(i, notifyList.get(i).getId());
                // A full refresh after removal redraws every row; the empty view is not switched
                // on even when the last row goes.
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        emptyView = view.findViewById(R.id.empty_view);

        // Checked only here; neither readAll nor a swipe switches between the list and the empty
        // view.
        if (notifyList != null && !notifyList.isEmpty()) {
            rvList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            rvList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Reloads every notification from Realm into the adapter; notifyList is that same list, so a
     * swipe looks up the row the adapter shows.
     */
    public void readAll() {
        notifyList = Notify.all(realm);
        adapter.reset(notifyList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the Realm this fragment opened itself is closed; a passed-in one is its owner's.
        if (ownRealm) {
            realm.close();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The attached context replaces the constructor's one before onCreateView builds the list.
        this.mContext = context;
    }

}
