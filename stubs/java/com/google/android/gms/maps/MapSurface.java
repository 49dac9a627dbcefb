// Stand-in for Google Maps' map renderer (not served): the plain view SupportMapFragment shows for
// its GoogleMap. It fills a flat background, draws each marker as a dot of its hue, and reports
// taps to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

class MapSurface extends View {

    private static final int BACKGROUND = Color.rgb(0xE5, 0xE3, 0xDF);

    private final GoogleMap map;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float downY;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(Color.DKGRAY);
        outline.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
        map.attach(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        float density = getResources().getDisplayMetrics().density;
        float r = 8 * density;
        for (Marker m : map.getMarkers()) {
            float[] p = map.toScreen(m.getPosition(), getWidth(), getHeight(), density);
            fill.setColor(Color.HSVToColor(new float[]{m.getHue(), 1f, 0.9f}));
            canvas.drawCircle(p[0], p[1], r, fill);
            canvas.drawCircle(p[0], p[1], r, outline);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Drags neither pan nor zoom the camera, unlike the Maps SDK; only a touch that
                // stays within the slop counts, as a tap.
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    performClick();
                    map.onSurfaceTap(event.getX(), event.getY(), getWidth(), getHeight(),
                            getResources().getDisplayMetrics().density);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
