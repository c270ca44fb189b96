/*
 * Callback receiving the test point behind a clicked list row.
 */
package com.gartaren.speedtest.ui.common;

import com.gartaren.speedtest.core.serverSelector.TestPoint;

public interface OnRowClickListener {
    void onRowClick(TestPoint serverTestPoint);
}
