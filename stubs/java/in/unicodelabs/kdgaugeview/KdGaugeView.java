// Stand-in for KdGaugeView (in.unicodelabs:kdgaugeview, not served): a speedometer-style gauge
// renderer, so here a plain View holding the value it is given.
package in.unicodelabs.kdgaugeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing and ignores gauge attributes, while the real KdGaugeView renders the dial.
 */
public class KdGaugeView extends View {

    private float speed;

    public KdGaugeView(Context context) {
        super(context);
    }

    public KdGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KdGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The value the needle points at. */
    public void setSpeed(float speed) {
        this.speed = speed;
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }
}
