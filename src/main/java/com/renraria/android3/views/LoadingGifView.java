/*
 * Plays a looping GIF from a raw resource by decoding it once into a Movie and drawing the frame
 * for the elapsed time on every draw. The view sizes itself to the GIF and invalidates after each
 * draw so the animation keeps running while it is shown.
 */
package com.renraria.android3.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.renraria.android3.R;

import java.io.InputStream;

public class LoadingGifView extends View {
    private Movie movie;
    private int movieWidth;
    private int movieHeight;
    private long moviestart;

    public LoadingGifView(Context context)
    {
        super(context);
        initialize();
    }

    public LoadingGifView(Context context, AttributeSet aSet)
    {
        super(context,aSet);
        initialize();
    }

    public LoadingGifView(Context context, AttributeSet aSet, int defStyle)
    {
        super(context,aSet,defStyle);
        initialize();
    }

    private void initialize()
    {
        Resources r = this.getResources();
        // Decoded once at construction; the size read here drives onMeasure.
        InputStream is = r.openRawResource(R.raw.loading);
        movie = Movie.decodeStream(is);
        movieWidth = movie.width();
        movieHeight = movie.height();
        Paint p = new Paint();
        p.setAntiAlias(true);
        // Movie frames are drawn through a software layer using this anti-aliased paint.
        setLayerType(LAYER_TYPE_SOFTWARE, p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Ignores the parent's measure specs and always takes the GIF's own size.
        setMeasuredDimension(movieWidth, movieHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // Zero means not yet started, so the first draw defines time 0.
        if(moviestart == 0)
        {
            moviestart = now;
        }
        if(movie != null)
        {
            // Wraps elapsed time into the loop: with a 1,200 ms GIF, 3,500 ms elapsed shows the
            // frame at 1,100 ms.
            int relTime = (int)((now - moviestart) % movie.duration());
            movie.setTime(relTime);
            movie.draw(canvas, 0,0);
            // Requests another draw right away, which keeps the animation running.
            invalidate();
        }
    }
}
