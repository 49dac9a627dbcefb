/*
 * Builds the about screen by inflating its layout, filling the about_text string resource with the
 * app's version name from the package manager and a formatted build date, and rendering that as
 * HTML so its links can be tapped.
 */
package com.renraria.android3.main.screens.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renraria.android3.BuildConfig;
import com.renraria.android3.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutMWFragment extends Fragment {
    private static final String TAG = "AboutMWFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aboutPage = inflater.inflate(R.layout.main_about, container, false);

        TextView aboutText = (TextView) aboutPage.findViewById(R.id.text_about);

        //Get build date
        Date buildDate = BuildConfig.buildTime;
        // Produces an abbreviated weekday, the day of month without zero padding, an abbreviated
        // month name and a four-digit year, using the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy");

        //Get app version
        String versionName="Krakatoa"; //default value if retrieval fails
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        // If the package lookup throws NameNotFoundException, versionName keeps its default, so
        // the about text still receives a value for its first argument.
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            versionName = info.versionName;
            Log.v(TAG, info.versionName);
            Log.v(TAG, info.toString());
        } catch (PackageManager.NameNotFoundException e) {
            // Couldn't retrieve
        }


        //Insert version and date into about text
        aboutText.setText(Html.fromHtml(getString(R.string.about_text, versionName, sdf.format(buildDate))));
        aboutText.setMovementMethod(LinkMovementMethod.getInstance()); //turn hyper links into clickable links

        return aboutPage;
    }
}
