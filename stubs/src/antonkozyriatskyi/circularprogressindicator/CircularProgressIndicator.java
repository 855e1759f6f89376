// Stand-in for antonkozyriatskyi's CircularProgressIndicator, which no registry serves here: a View,
// usable in XML layouts, drawing current/max progress as an arc that starts at startAngle degrees.
// Written in Java so Kotlin callers can use both setMaxProgress(x) and maxProgress = x.
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private double maxProgress = 100.0;
    private double currentProgress = 0.0;
    private int startAngle = 270;

    public CircularProgressIndicator(Context context) {
        this(context, null);
    }

    /**
     * Only attrs reaches View here; the library's own XML attributes, such as progressColor, are
     * ignored, unlike the library, which reads them.
     */
    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public double getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(double maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public double getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(double currentProgress) {
        this.currentProgress = currentProgress;
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float sweep = maxProgress > 0 ? (float) (360 * Math.min(currentProgress / maxProgress, 1.0)) : 0f;
        canvas.drawArc(bounds, startAngle, sweep, false, paint);
    }
}
