/*
 * Callback for a request to delete every entry at once.
 */
package com.gartaren.speedtest.ui.common;

public interface OnDeleteListener {
    void onDeleteAll();
}
