/*
 * Debounces autocomplete filtering: each text change shows one view, hides another and reschedules
 * filtering after a delay of 750 ms unless changed, so only the last change in a burst is
 * filtered. A Handler runs the superclass filtering later, and onFilterComplete swaps the two
 * views back.
 */
package com.renraria.android3.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750; //milliseconds

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

    private View showWhileLoading;
    private View hideWhileLoading;

    /**
     * Runs the superclass filtering for the queued text; obtainMessage(what, obj) leaves arg1 at
     * 0, so the keyCode passed on is 0.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowWhileLoading(View progressBar) {
        showWhileLoading = progressBar;
    }
    public void setHideWhileLoading(View hide) { hideWhileLoading = hide; }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        this.mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (showWhileLoading != null) showWhileLoading.setVisibility(View.VISIBLE);
        if (hideWhileLoading != null) hideWhileLoading.setVisibility(View.GONE);

        // Dropping the pending message restarts the countdown: typing a, b and c less than 750 ms
        // apart filters only abc, 750 ms after c.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text),
                mAutoCompleteDelay
        );
    }

    @Override
    public void onFilterComplete(int count) {
        if (showWhileLoading != null) showWhileLoading.setVisibility(View.GONE);
        if (hideWhileLoading != null) hideWhileLoading.setVisibility(View.VISIBLE);
        super.onFilterComplete(count);
    }
}
