/*
 * Loads one image into a full-screen view, from the network or from a device file. A loading
 * indicator gives way to the image, or to an error view if loading fails. A tap on the image and
 * Back both go through close(), so the caller always gets RESULT_OK, whether or not the image
 * loaded.
 */
package com.renraria.android3.survey.screens;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.renraria.android3.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Shows one picture full screen: a question's picture (extra "imageURL" is a web address) or a
 * picture the user attached (a local file path). A tap or Back closes it with RESULT_OK, which
 * the callers wait for before they open the viewer again.
 */
public class ImageViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        String imageURL = getIntent().getStringExtra("imageURL");
        ImageView image = findViewById(R.id.image_viewer_image);
        View loader = findViewById(R.id.image_viewer_loader);
        View error = findViewById(R.id.image_viewer_error);

        image.setOnClickListener(v -> close());

        // A missing or empty address skips loading and shows the error view; the click listener is
        // already set, so a tap still closes the page.
        if (imageURL == null || imageURL.equals("")) {
            loader.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            return;
        }

        // Web addresses load through Picasso as they are; anything else is a file on the device.
        String scheme = Uri.parse(imageURL).getScheme();
        RequestCreator request = (scheme != null && scheme.startsWith("http"))
                ? Picasso.get().load(imageURL)
                : Picasso.get().load(new File(imageURL));
        // fit() waits until the view has been measured before loading. The loader is hidden in
        // both callbacks, and the error view appears only on failure.
        request.fit().centerInside().into(image, new Callback() {
            @Override
            public void onSuccess() {
                loader.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                loader.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        setResult(RESULT_OK);
        finish();
    }
}
