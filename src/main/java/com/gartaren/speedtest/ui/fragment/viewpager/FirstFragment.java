/*
 * Pager page built through newInstance, which stores the title in the arguments bundle so it
 * survives the fragment being recreated; onCreateView reads it back into tvTitle.
 */
package com.gartaren.speedtest.ui.fragment.viewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import vn.brirebex.ispeed.R;

/**
 * One page of the test screen's result pager; shows the title it was created with.
 */
public class FirstFragment extends Fragment {

    /**
     * Build pages through this rather than the constructor: without these arguments getArguments()
     * is null and onCreateView throws.
     */
    public static FirstFragment newInstance(int page, String title) {
        FirstFragment fragment = new FirstFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first, container, false);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(getArguments().getString("title"));
        return view;
    }
}
