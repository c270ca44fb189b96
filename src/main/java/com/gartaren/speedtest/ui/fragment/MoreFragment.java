/*
 * Tab of five rows, each starting AboutActivity with a CATEGORY extra naming its section; the
 * context used to start it comes from the constructor and is replaced by the attached one in
 * onAttach.
 */
package com.gartaren.speedtest.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.gartaren.speedtest.ui.activity.AboutActivity;

import vn.brirebex.ispeed.R;

/**
 * The "more" tab: each row opens AboutActivity on its CATEGORY.
 */
public class MoreFragment extends Fragment {
    private Context mContext;

    public MoreFragment() {
    }

    /**
     * Whatever context is passed here, onAttach overwrites it once the fragment is attached, so
     * both constructors end up using the attached context.
     */
    public MoreFragment(Context context) {
        this.mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        openAbout(view.findViewById(R.id.rowAbout), "about");
        openAbout(view.findViewById(R.id.rowPolicy), "policy");
        openAbout(view.findViewById(R.id.rowInfo), "information");
        openAbout(view.findViewById(R.id.rowContact), "contact");
        openAbout(view.findViewById(R.id.rowVersion), "version");
        return view;
    }

    /**
     * category is final so the anonymous listener can capture it; each row gets its own listener
     * holding its own value.
     */
    private void openAbout(View row, final String category) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, AboutActivity.class);
                intent.putExtra("CATEGORY", category);
                // onAttach runs before onCreateView, so mContext is set by the time any row can be
                // clicked.
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }
}
