/*
 * Base activity that calls Realm.init, installs RealmUtility's configuration as the default, and
 * keeps one Realm in realm from onCreate until onDestroy closes it; subclasses must call
 * super.onCreate before touching realm.
 */
package com.gartaren.speedtest.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gartaren.speedtest.ui.database.RealmUtility;

import io.realm.Realm;

/**
 * Opens the default Realm, configured by RealmUtility, for the screen's lifetime.
 */
public class BaseActivity extends AppCompatActivity {

    protected Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Realm.init(this);
        Realm.setDefaultConfiguration(RealmUtility.getDefaultConfig());
        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
