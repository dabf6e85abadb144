/*
 * Drops clicks that arrive within one second of the last accepted click and passes the rest to the
 * subclass's oneClick.
 */
package com.evnerel.tools;

import android.view.View;

public abstract class OneClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    private static final long CLICK_INTERVAL = 1000;
    
    @Override
    public void onClick(View v)
    {
        long time = System.currentTimeMillis();
        // The first click always passes because lastClickTime starts at 0; for example, after a
        // click accepted at 5000 ms, a click at 5800 is dropped and one at 6000 passes.
        if(time - lastClickTime >= CLICK_INTERVAL)
        {
            oneClick(v);
            // Only accepted clicks update the time, so dropped clicks do not extend the window.
            lastClickTime = time;
        }
    }

    public abstract void oneClick(View v);
}
