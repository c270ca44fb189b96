/*
 * Shows one saved speed-test Result, passed in through the launching Intent under the "RESULT"
 * key, on the detail screen. Everything is wired in onCreate: the views are looked up first, and
 * then, only when a Result arrived, the text and network icon are filled and the map, share and
 * delete handlers are attached. Delete removes the matching Realm row inside a transaction, posts
 * the Result on the default EventBus and leaves the screen. Without a Result only the back button
 * works, and the views keep their layout defaults.
 */
package com.gartaren.speedtest.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartaren.speedtest.core.base.Utils;
import com.gartaren.speedtest.model.Result;

import io.realm.Realm;
import io.realm.Sort;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import vn.brirebex.ispeed.R;

public class DetailHistoryActivity extends BaseActivity {

    private final static String TAG = "DetailHistoryActivity";

    private TextView txtDate, txtDownload, txtUpload, txtPing, txtJitter, ipTxt, ispTxt, diadiemTxt, latTxt, lonTxt, txtMap, ipLocal, ipNet, txtSsid, txtSsidTitle;
    private ImageButton imgBack, imgDelete, imgShare;
    private ImageView imgNetworkType;
    /**
     * Stays null when the Intent has no "RESULT" extra; every handler that reads it is registered
     * only inside the non-null branch below.
     */
    private Result result = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        txtDate = findViewById(R.id.txtDate);
        txtDownload = findViewById(R.id.txtDownload);
        txtUpload = findViewById(R.id.txtUpload);
        txtPing = findViewById(R.id.txtPing);
        txtJitter = findViewById(R.id.txtJitter);
        ipTxt = findViewById(R.id.ipTxt);
        ispTxt = findViewById(R.id.ispTxt);
        diadiemTxt = findViewById(R.id.diadiemTxt);
        imgNetworkType = findViewById(R.id.img_networkType);
        latTxt = findViewById(R.id.latTxt);
        lonTxt = findViewById(R.id.lonTxt);
        txtMap = findViewById(R.id.txtMap);
        ipLocal = findViewById(R.id.ipLocal);
        ipNet = findViewById(R.id.ipNet);
        txtSsid = findViewById(R.id.txtSsid);
        txtSsidTitle = findViewById(R.id.txtSsidTitle);

        imgBack = findViewById(R.id.img_back);
        imgDelete = findViewById(R.id.imgDelete);
        imgShare = findViewById(R.id.imgShare);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getIntent() != null && getIntent().getSerializableExtra("RESULT") != null) {
            // The cast expects a Result under "RESULT"; any other Serializable stored under that
            // key would throw ClassCastException here.
            result = (Result) getIntent().getSerializableExtra("RESULT");
        }
        if (result != null) {
            txtDate.setText(Utils.convertDateString(result.getDatetime()));
            txtDownload.setText(Utils.format(this, result.getDownload()));
            txtUpload.setText(Utils.format(DetailHistoryActivity.this, result.getUpload()));
            txtPing.setText(Utils.format(DetailHistoryActivity.this, result.getPing()));
            txtJitter.setText(Utils.format(DetailHistoryActivity.this, result.getJitter()));
            // This row shows the phone's own manufacturer and model, taken from Build rather than
            // from the stored Result.
            ipTxt.setText(Build.MANUFACTURER + " " + Build.MODEL);
            ispTxt.setText(result.getIsp());
            diadiemTxt.setText(result.getAddress());
            // A network string outside these six exact, case-sensitive values matches no case and
            // leaves the icon at its layout default; a null network would throw
            // NullPointerException at the switch.
            switch (result.getNetwork()) {
                case "3G":
                    imgNetworkType.setImageResource(R.drawable.ic_3g);
                    break;
                case "4G":
                    imgNetworkType.setImageResource(R.drawable.ic_4g);
                    break;
                case "5G":
                    imgNetworkType.setImageResource(R.drawable.ic_5g);
                    break;
                case "2G":
                    imgNetworkType.setImageResource(R.drawable.ic_2g);
                    break;
                case "WiFi":
                    imgNetworkType.setImageResource(R.drawable.ic_wifi);
                    break;
                case "LTE":
                    imgNetworkType.setImageResource(R.drawable.ic_lte);
                    break;
            }
            latTxt.setText("Vĩ độ: " + Utils.convertLat(result.getLat()));
            lonTxt.setText("Kinh độ: " + Utils.convertLon(result.getLon()));
            txtMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locale.ENGLISH keeps a dot as the decimal mark, so lat 21.0285 and lon
                    // 105.8542 become "geo:21.028500,105.854200"; a comma-decimal locale would put
                    // commas inside the numbers and blur the separator between them.
                    String uri = String.format(Locale.ENGLISH, "geo:%f,%f", result.getLat(), result.getLon());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            });

            ipLocal.setText("Thiết bị: " + result.getIpLocal());
            ipNet.setText("Cổng kết nối: " + result.getIp());

            // On any network other than "WiFi" only the title is changed, so the same txtSsid
            // value is labelled as the mobile carrier.
            if (!result.getNetwork().equals("WiFi")) {
                txtSsidTitle.setText("Nhà mạng di động: ");
            }

            // Only the exact text "<unknown ssid>" hides both the title and the value; any other
            // string, empty included, is shown, and a null SSID would throw here.
            if (result.getSsid().equals("<unknown ssid>")) {
                txtSsid.setVisibility(View.GONE);
                txtSsidTitle.setVisibility(View.GONE);
            } else {
                txtSsid.setVisibility(View.VISIBLE);
                txtSsidTitle.setVisibility(View.VISIBLE);
                txtSsid.setText(result.getSsid());
            }

            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.share(DetailHistoryActivity.this, result.getLinkShare(), getString(R.string.app_name));
                }
            });

            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Realm mRealm = null;
                    try {
                        mRealm = Realm.getDefaultInstance();
                        mRealm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Sorting by datetime and taking the first row only matters when
                                // several rows share the id; in that case the newest one is the
                                // one deleted.
                                Result historyResult = realm.where(Result.class).equalTo("id", result.getId()).sort("datetime", Sort.DESCENDING).findFirst();
                                // The flag is set on the unmanaged copy, which stays readable
                                // after the row is deleted, so subscribers can tell this post is a
                                // deletion. A second tap, or a row already removed elsewhere,
                                // finds no row, so nothing is deleted or posted again.
                                if (historyResult != null) {
                                    result.setIsDeleted(1);
                                    historyResult.deleteFromRealm();
                                    EventBus.getDefault().post(result);
                                }
                                // Runs inside the transaction callback whether or not a row was
                                // found, so the screen closes on every tap of delete.
                                onBackPressed();
                            }
                        });
                    } finally {
                        // Closing in finally releases the Realm instance even when the transaction
                        // throws, by which point executeTransaction has already committed or
                        // cancelled.
                        if (mRealm != null) {
                            mRealm.close();
                        }
                    }
                }
            });
        }

    }

    /**
     * Only forwards to the base behaviour; both the back button and the delete handler reach the
     * screen's exit through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
