/*
 * Screen showing saved speed-test results in a list with sticky headers, kept in step with results
 * posted on the EventBus. The result list and Realm can be handed in through the constructor;
 * without a Realm it opens the default instance and closes it in onDestroy. It registers for
 * events in onCreate and unregisters in onDestroy. Each posted Result is added to or removed from
 * the adapter depending on its deleted flag. The clear-all button asks for confirmation, then
 * deletes all stored results through Realm and empties the shown list.
 */
package com.gartaren.speedtest.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaren.speedtest.model.Result;
import com.gartaren.speedtest.ui.adapter.ResultAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.realm.Realm;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vn.brirebex.ispeed.R;

public class HistoryFragment extends Fragment {
    private static final String TAG = "HistoryFragment";
    private Realm realm;
    private ResultAdapter adapter;
    private RecyclerView rvResults;
    private List<Result> results;
    private TextView emptyView;
    private Button btnClearAll;
    private Context mContext;
    private boolean ownRealm;

    public HistoryFragment() {
    }

    public HistoryFragment(Context context, List<Result> results, Realm realm) {
        this.mContext = context;
        this.results = results;
        this.realm = realm;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the subscription lasts the fragment's whole
        // life, not just its view's.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        rvResults = view.findViewById(R.id.rvResults);
        emptyView = view.findViewById(R.id.empty_view);
        if (realm == null) {
            realm = Realm.getDefaultInstance();
            ownRealm = true;
        }
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        // The adapter receives the constructor's list as is; with the no-argument constructor that
        // is null, and the check below then shows the empty view.
        adapter = new ResultAdapter(mContext, results);
        rvResults.setLayoutManager(manager);
        rvResults.setAdapter(adapter);
        // The decoration takes its headers from the adapter, so ResultAdapter also serves as the
        // sticky-header source.
        StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
        rvResults.addItemDecoration(headersDecoration);

        if (results != null && !results.isEmpty()) {
            rvResults.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            rvResults.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        btnClearAll = view.findViewById(R.id.btn_clear_all);
        btnClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mContext)
                        .setTitle("Thông báo")
                        .setMessage("Bạn có muốn xoá hết lịch sử?")
                        .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stored results are deleted first, then the shown list is
                                // emptied. The Realm used is either the one passed in or the
                                // default one opened above. The negative button has no listener
                                // and only dismisses the dialog.
                                Result.deleteAll(realm);
                                clearAllData();
                            }
                        })
                        .setNegativeButton("Không", null)
                        .show();
            }
        });
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Result result) {
        Log.d(TAG, "eventBus: ");
        // Without a view (not built yet, or already destroyed) there is no list to update.
        if (result != null && getView() != null) {
            // A flag of 0 adds the result to the shown list; any other value removes it.
            if (result.getIsDeleted() == 0)
                adapter.addResult(result);
            else
                adapter.removeResult(result);
            adapter.notifyDataSetChanged();
            // The list is shown after every event, including a removal that leaves it empty.
            rvResults.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Only the Realm this fragment opened itself is closed here; a passed-in one is its
        // owner's.
        if (ownRealm) {
            realm.close();
        }
    }

    /**
     * Clears only what the adapter shows and shows the empty view; stored results stay in the
     * database.
     */
    public void clearAllData() {
        adapter.reset();
        adapter.notifyDataSetChanged();
        rvResults.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Replaces any constructor context with the attached one before the view is built.
        this.mContext = context;
    }

}
