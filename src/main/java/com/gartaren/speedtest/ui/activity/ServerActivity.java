/*
 * Screen for picking a test server: it reads the server list and the current choice from the
 * starting intent, shows them through ServerAdapter with itself as the row listener, and on a tap
 * returns the chosen TestPoint to the caller and finishes.
 */
package com.gartaren.speedtest.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaren.speedtest.core.serverSelector.TestPoint;
import com.gartaren.speedtest.ui.adapter.ServerAdapter;
import com.gartaren.speedtest.ui.common.OnRowClickListener;

import java.util.ArrayList;

import vn.brirebex.ispeed.R;

/**
 * Lists the LIST_TEST_POINT servers with the TEST_POINT one highlighted; a tapped row is returned
 * with result code 101 as TEST_POINT.
 */
public class ServerActivity extends AppCompatActivity implements OnRowClickListener {
    private static final String TAG = "ServerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        ((ImageButton) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A missing list extra becomes an empty list, so the screen opens with no rows instead of
        // failing; the unchecked cast relies on the caller putting an ArrayList of TestPoint.
        ArrayList<TestPoint> list = (ArrayList<TestPoint>) getIntent().getSerializableExtra("LIST_TEST_POINT");
        if (list == null) {
            list = new ArrayList<>();
        }
        // Null when the caller sent no current server; it is passed to the adapter as is.
        TestPoint selected = (TestPoint) getIntent().getSerializableExtra("TEST_POINT");

        RecyclerView rvServer = findViewById(R.id.rvServer);
        rvServer.setLayoutManager(new LinearLayoutManager(this));
        rvServer.setAdapter(new ServerAdapter(this, list, selected, this));
    }

    @Override
    public void onRowClick(TestPoint serverTestPoint) {
        Log.d(TAG, "onRowClick " + serverTestPoint.getName());
        // The caller must match code 101 to read TEST_POINT; leaving through the back button sets
        // no result, so the caller then gets RESULT_CANCELED.
        setResult(101, new Intent().putExtra("TEST_POINT", serverTestPoint));
        finish();
    }
}
