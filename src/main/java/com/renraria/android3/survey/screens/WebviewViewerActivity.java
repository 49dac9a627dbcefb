/*
 * onCreate reads the extras, styles the top bar and then takes one of three paths: an error when
 * no address is given, a WebView load for web attachments, or a background thread that downloads
 * and renders a PDF. loadPdf does the network and rendering work off the main thread and hands
 * either the page bitmaps or an error back through mainHandler, so showPages and showError always
 * run on the main thread. The loader view stays visible until one of these paths hides it. The
 * close button and Back both end in close.
 */
package com.renraria.android3.survey.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renraria.android3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a question's attachment: a web page (extra "AttachmentType" is "WEB") in a WebView, or
 * else a PDF, fetched into the cache and drawn page by page. Extra "KeyForUrl" is the address;
 * "KeyForBarColor" and "KeyForTextBarColor" are the study's bar colours. Close or Back returns
 * RESULT_OK, which ends the attachment's open time in the survey.
 */
public class WebviewViewerActivity extends Activity {

    /**
     * Lets loadPdf's worker thread post its result to the main thread, because views may only be
     * touched there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View loader;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_viewer);
        // The layout brings its own bar, holding the title and close views, so the window's action
        // bar is hidden.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        String url = getIntent().getStringExtra("KeyForUrl");
        // Any other value, including a missing extra, takes the PDF path.
        boolean isWeb = "WEB".equals(getIntent().getStringExtra("AttachmentType"));

        View bar = findViewById(R.id.webview_bar);
        TextView title = findViewById(R.id.webview_title);
        TextView close = findViewById(R.id.webview_close);
        String barColor = getIntent().getStringExtra("KeyForBarColor");
        String textBarColor = getIntent().getStringExtra("KeyForTextBarColor");
        // A missing or empty colour leaves the layout's own colour in place.
        if (barColor != null && !barColor.equals("")) {
            bar.setBackgroundColor(Color.parseColor(barColor));
        }
        if (textBarColor != null && !textBarColor.equals("")) {
            title.setTextColor(Color.parseColor(textBarColor));
            close.setTextColor(Color.parseColor(textBarColor));
        }
        // The title shows the attachment's address itself.
        title.setText(url);
        close.setOnClickListener(v -> close());

        loader = findViewById(R.id.webview_loader);
        error = findViewById(R.id.webview_error);
        WebView webView = findViewById(R.id.webview);

        // With no address nothing is loaded; showError also hides the loader.
        if (url == null || url.equals("")) {
            showError();
        } else if (isWeb) {
            webView.getSettings().setJavaScriptEnabled(true);
            // The loader is hidden only once the page has finished loading.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    loader.setVisibility(View.GONE);
                }
            });
            webView.loadUrl(url);
        } else {
            // The PDF path swaps the WebView for the scroller and renders on a plain thread,
            // because Android forbids network access on the main thread.
            webView.setVisibility(View.GONE);
            findViewById(R.id.pdf_scroller).setVisibility(View.VISIBLE);
            new Thread(() -> loadPdf(url)).start();
        }
    }

    /**
     * Runs off the main thread: copies the PDF into the cache, draws each page at the screen's
     * width and hands the pages to the main thread.
     */
    private void loadPdf(String url) {
        List<Bitmap> pages = new ArrayList<>();
        try {
            // A fixed name in the cache, so each PDF opened overwrites the previous one.
            File file = new File(getCacheDir(), "attachment.pdf");
            // Both streams are closed at the end of this block, so the file is complete before
            // PdfRenderer opens it.
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // Pages are drawn at the screen's full width in pixels.
            int width = getResources().getDisplayMetrics().widthPixels;
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    // PdfRenderer allows only one open page at a time, so each page is closed by
                    // this block before the next is opened.
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // The height keeps the page's aspect ratio, and multiplying before
                        // dividing keeps integer precision: a 612 by 792 page on a 1080 pixel
                        // screen gives 1080 * 792 / 612 = 1397.
                        Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                        // A new bitmap starts out transparent, so it is filled white for pages
                        // that do not paint their own background.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        pages.add(bitmap);
                    }
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            pages.clear();
            mainHandler.post(this::showError);
            return;
        }
        // Pages are handed over only after the whole document is drawn, so nothing shows until
        // then.
        mainHandler.post(() -> showPages(pages));
    }

    private void showPages(List<Bitmap> pages) {
        // The activity may have been closed while the thread was working; its views are then left
        // alone.
        if (isFinishing()) {
            return;
        }
        loader.setVisibility(View.GONE);
        LinearLayout container = findViewById(R.id.pdf_pages);
        for (Bitmap page : pages) {
            ImageView pageView = new ImageView(this);
            // Together with the match-parent width this lets each ImageView take the bitmap's
            // height ratio.
            pageView.setAdjustViewBounds(true);
            pageView.setImageBitmap(page);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The gap between pages is 8 raw pixels, since layout margins are in pixels.
            params.bottomMargin = 8;
            container.addView(pageView, params);
        }
    }

    /**
     * Reached from two places only: when the address is missing and when loading the PDF fails.
     */
    private void showError() {
        loader.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Back goes through close as well, so it also sets the result before finishing.
     */
    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        setResult(RESULT_OK);
        finish();
    }
}
