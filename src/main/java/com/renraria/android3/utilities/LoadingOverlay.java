/*
 * Shows a modal loading dialog that cannot be cancelled, with a message that can be changed. The
 * dialog is built once on the first start and then reused. The text is kept in loadingText so it
 * can be applied whenever the dialog exists.
 */
package com.renraria.android3.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renraria.android3.R;

public class LoadingOverlay {
    private TextView loadingTextView;
    private Dialog loadingDialog;
    private final Context mContext;
    /**
     * Becomes true once the dialog and its text view exist; before that, setMessage only stores
     * the text.
     */
    private boolean inflated = false;
    private String loadingText;

    public LoadingOverlay(Context ctx) {
        mContext = ctx;
        loadingText = ctx.getResources().getString(R.string.loading);
    }

    public void setMessage(int messageID) {
        loadingText = mContext.getString(messageID);
        if (inflated) {
            loadingTextView.setText(loadingText);
        }
    }

    public void setMessage(String message) {
        loadingText = message;
        if (inflated) {
            loadingTextView.setText(loadingText);
        }
    }

    /**
     * Inflates dialog_loading and builds the dialog only on the first call; later calls refresh
     * the text and show it again. The window background is made transparent after show, so only
     * the inflated layout is visible.
     */
    public void start() {
        if (!inflated) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_loading, null);
            loadingTextView = view.findViewById(R.id.loading_text);

            loadingDialog = new Dialog(mContext);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(view);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            inflated = true;
        }
        loadingTextView.setText(loadingText);
        loadingDialog.show();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void start(int messageId) {
        loadingText = mContext.getString(messageId);
        start();
    }

    public void start(String loadingMessage) {
        loadingText = loadingMessage;
        start();
    }

    /**
     * Does nothing if start has never been called.
     */
    public void end() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }
}
