/*
 * Shows toasts built from a custom layout with a status icon, placed near the bottom of the
 * screen. The first getInstance call creates the one shared instance and keeps that call's Context
 * for strings, inflation and the toast itself; later calls ignore their argument.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renraria.android3.R;

public class CustomToaster {
    /**
     * Status codes for the last argument of mwToast; each one picks a single drawable, and any
     * other value hides the icon.
     */
    public final static int TOAST_WARN = 1;
    public final static int TOAST_SUCCESS = 2;
    public final static int TOAST_ERROR = 3;
    public final static int TOAST_INFO = 4;

    private final Context mContext;
    private static CustomToaster singletonInstance;
    /**
     * Vertical offset from the bottom edge, fixed at construction: 95dp times the display density,
     * truncated, e.g. 95 at density 2.625 gives 249.
     */
    private final int px;

    public static CustomToaster getInstance(Context context) {
        if(singletonInstance == null){
            singletonInstance = new CustomToaster(context);
        }
        return singletonInstance;
    }
    private CustomToaster(Context context){
        this.mContext = context;

        // Convert 95dp to corresponding px values
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, context.getResources().getDisplayMetrics());
    }

    // Can Take in Resource ID
    public void mwToast (int resId, int toastLength, int toastStatus){
        // Resolves the string with the stored Context, then hands it to the text overload.
        mwToast(mContext.getString(resId), toastLength, toastStatus);
    }

    public void mwToast (CharSequence token, int toastLength, int toastStatus){
        // A fresh layout is inflated on every call, so no two toasts share a view.
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate custom layout
        View layout = li.inflate(R.layout.toast, null);

        ImageView toastImage = layout.findViewById(R.id.toast_image);
        TextView text = layout.findViewById(R.id.toast_text);
        toastImage.setVisibility(View.VISIBLE);

        text.setText(token);

        switch (toastStatus){
            case (TOAST_INFO):
                toastImage.setImageResource(R.drawable.toast_info);
                break;
            case (TOAST_SUCCESS):
                toastImage.setImageResource(R.drawable.toast_success);
                break;
            case (TOAST_ERROR):
                toastImage.setImageResource(R.drawable.toast_error);
                break;
            case (TOAST_WARN):
                toastImage.setImageResource(R.drawable.toast_warn);
                break;
            // INVISIBLE rather than GONE, so the icon keeps its space and the text stays in the
            // same position.
            default:
                toastImage.setVisibility(View.INVISIBLE);
        }


        Toast toast = new Toast(mContext);
        toast.setGravity(Gravity.BOTTOM, 0, px);
        // toastLength goes straight to Toast.setDuration, so callers pass Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        toast.setDuration(toastLength);
        toast.setView(layout);
        toast.show();
    }
}
