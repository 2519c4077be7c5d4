/*
 * Custom layout used as a screen's top bar. On construction it inflates the topbar layout into
 * itself. It then wires a back button that finishes the host activity and a settings button that
 * opens SettingsActivity for a result. Both handlers cast the view's context to Activity, so the
 * view must sit inside an activity.
 */
package com.draveno.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class TopBarView extends RelativeLayout {

    LayoutInflater inflater;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        // The listener fields are set by field initialisers, which run before the constructor
        // body, so they are already non-null when initViews attaches them.
        initViews();
    }

    public void initViews() {
        //This is important!
        //Without this line, your custom view will not inflate!
        inflater.inflate(R.layout.topbar, this, true);

        View backButton = this.findViewById(R.id.back_button);
        // If the topbar layout lacks either id, findViewById returns null and this line throws.
        backButton.setOnClickListener(backListener);

        View settingsButton = this.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(settingsListener);
    }

    private OnClickListener backListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Activity activity = (Activity)TopBarView.this.getContext();
            activity.finish();
        }
    };

    private OnClickListener settingsListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Activity activity = (Activity)TopBarView.this.getContext();
            Intent i = new Intent(getContext(), SettingsActivity.class);
            // Request code 0. The result comes back to the host activity's onActivityResult, where
            // the alert screens close on code 99.
            activity.startActivityForResult(i, 0);
        }
    };
}
