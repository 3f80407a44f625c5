package com.tencent.ados;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The default info window of a marker: its title in bold over its snippet, on a white box. A
 * missing title or snippet leaves its line out.
 */
public class InfoWindow extends LinearLayout {

    /**
     * Note the order: snippet comes before title.
     */
    public InfoWindow(Context context, String snippet, String title) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // 8 dp in pixels, truncated: 16 at density 2.0, 12 at 1.5.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // Added first so the title sits on top; an empty title still gets a line, only null leaves
        // it out.
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            addView(titleView);
        }
        if (snippet != null) {
            TextView snippetView = new TextView(context);
            snippetView.setText(snippet);
            snippetView.setTextColor(Color.DKGRAY);
            addView(snippetView);
        }
    }
}
