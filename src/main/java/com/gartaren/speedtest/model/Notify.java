/*
 * Realm model for stored notifications, with static helpers that read them highest id first, mark
 * every row read, and delete one row by id. Both write helpers open their own transaction on the
 * realm passed in, so they must be called outside any transaction already open on it.
 */
package com.gartaren.speedtest.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;

/**
 * One stored notification; unread until marked read.
 */
public class Notify extends RealmObject {

    private int id;
    private String title;
    private String content;
    private Date datetime;
    private boolean isRead;

    /**
     * Newest first; the list may be changed by its holder (NotifyAdapter removes from it).
     */
    public static List<Notify> all(Realm realm) {
        // Copying the live results into an ArrayList lets the holder remove entries without
        // touching the stored rows.
        return new ArrayList<>(realm.where(Notify.class).sort("id", Sort.DESCENDING).findAll());
    }

    public static void updateMany(Realm realm) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // No filter is applied: every row is set read whatever its state, and an empty
                // store commits an empty transaction.
                for (Notify notify : realm.where(Notify.class).findAll()) {
                    notify.isRead = true;
                }
            }
        });
    }

    public static void delete(Realm realm, final int id) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // A missing id leaves the store unchanged instead of failing.
                Notify notify = realm.where(Notify.class).equalTo("id", id).findFirst();
                if (notify != null) {
                    notify.deleteFromRealm();
                }
            }
        });
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getDatetime() {
        return datetime;
    }

    public boolean isRead() {
        return isRead;
    }
}
