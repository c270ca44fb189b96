/*
 * Bottom sheet that lists the available test servers and passes the one the user taps back to the
 * caller. It builds an AddressAdapter over the server list given to its constructor and registers
 * itself as the adapter's row listener. onRowClick then forwards the chosen TestPoint to the
 * listener from that same constructor. The context the list uses is replaced in onAttach by the
 * attached one, which the framework supplies before onCreateView builds the list.
 */
package com.gartaren.speedtest.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaren.speedtest.core.serverSelector.TestPoint;
import com.gartaren.speedtest.ui.adapter.AddressAdapter;
import com.gartaren.speedtest.ui.common.OnRowClickListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import vn.brirebex.ispeed.R;

public class BottomSheetFragment extends BottomSheetDialogFragment implements OnRowClickListener {
    private Context mContext;
    private AddressAdapter adapter;
    private RecyclerView rvAddress;
    /**
     * Starts empty, so the no-argument constructor yields an empty list rather than a null one.
     */
    private ArrayList<TestPoint> availableServers = new ArrayList<>();
    private OnRowClickListener listener;

    public BottomSheetFragment() {
    }

    public BottomSheetFragment(Context context, ArrayList<TestPoint> availableServers, OnRowClickListener listener) {
        this.availableServers = availableServers;
        this.mContext = context;
        this.listener = listener;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet, container, false);
        rvAddress = view.findViewById(R.id.rvAddress);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        // The fragment itself, not the outer listener, is handed to the adapter, so every row
        // click passes through onRowClick below.
        adapter = new AddressAdapter(mContext, availableServers, this);
        rvAddress.setLayoutManager(manager);
        rvAddress.setAdapter(adapter);
        return view;
    }

    @Override
    public void onRowClick(TestPoint serverTestPoint) {
        Log.d("onRowClick", "onRowClick BottomSheetFragment");
        // The listener is set only by the three-argument constructor.
        listener.onRowClick(serverTestPoint);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

}
