package com.renraria.android3.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.study.ConsentForm;

import java.text.SimpleDateFormat;

public class ConsentDialog {

    private final AlertDialog mDialog;
    private final TextView title;
    private final TextView content;
    private final TextView updated;
    private final View loader;
    private final SimpleDateFormat dateFormat;
    private final String updatedBlank;
    private final String never;
    private final boolean actionable;
    private final ConsentListener consentListener;

    public ConsentDialog(ConsentForm consentForm, Context context, boolean displayAsActionable, ConsentListener cl) {
        consentListener = cl;
        actionable = displayAsActionable;
        // Formats a date as abbreviated weekday, abbreviated month, day of month and four-digit
        // year.
        dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_consent, null);
        loader = dialogView.findViewById(R.id.consent_loading);
        title = dialogView.findViewById(R.id.consent_name);
        title.setText(context.getString(R.string.loading));
        updated = dialogView.findViewById(R.id.consent_updated);
        content = dialogView.findViewById(R.id.consent_content);
        // A format string that gets either the formatted date or the "never" text.
        updatedBlank = context.getString(R.string.text_last_updated);
        never = context.getString(R.string.text_time_never);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(dialogView);
        if (displayAsActionable) {
            alertDialogBuilder.setPositiveButton(context.getString(R.string.i_consent), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    consentListener.consentAccepted();
                }
            });
            alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), null);
        } else {
            alertDialogBuilder.setNegativeButton(context.getString(R.string.done), null);
        }
        mDialog = alertDialogBuilder.create();
        setForm(consentForm);
    }

    public void setForm(ConsentForm consentForm) {
        loader.setVisibility(View.GONE);
        title.setText(consentForm.title);
        // An updated value of 0 means the form was never updated. Any other value is passed to
        // SimpleDateFormat, which treats a Number as epoch milliseconds.
        String updatedText = String.format(updatedBlank, consentForm.updated == 0 ? never : dateFormat.format(consentForm.updated));
        updated.setText(updatedText);
        // CRLF and LF line breaks become <br /> before Html.fromHtml, because HTML parsing
        // collapses plain line breaks.
        String html = consentForm.content.replaceAll("(\r\n|\n)", "<br />");
        content.setText(Html.fromHtml(html));
        if (mDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            // the positive button can be null, e.g. before the dialog is shown
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    public void show() {
        mDialog.show();
        // Only actionable dialogs have a positive button, so getButton is called here only when
        // one exists, and only after show().
        if (actionable) {
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    public void dismiss() {
        // Checks isShowing, so calling dismiss on a dialog that isn't showing does nothing.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public interface ConsentListener {
        void consentAccepted();
    }
}
