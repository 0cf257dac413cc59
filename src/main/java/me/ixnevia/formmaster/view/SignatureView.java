/*
 * Records finger strokes on a pad and keeps each drawing two ways at once: as a Path that onDraw
 * paints, and as text in mSignature. A touch down starts a stroke, and each move and the lift add
 * a point. The lift then reports the whole text to the listener. setSignature rebuilds the Path
 * from such text, so a drawing saved with getSignature can be shown again, as the signature row
 * does on bind.
 */
package me.ixnevia.formmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A small pad that records the strokes drawn on it with a finger. The drawing is kept as text:
 * strokes separated by ";", each a list of "x,y" points (pixels) separated by spaces.
 */
public class SignatureView extends View {

    /**
     * Told when a stroke is finished, with the whole drawing so far.
     */
    public interface OnSignedListener {
        void onSigned(String signature);
    }

    /**
     * Holds the same drawing as mPath. Both must change together, or the pad on screen and the
     * reported text would disagree.
     */
    private StringBuilder mSignature = new StringBuilder();
    private Path mPath = new Path();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSignedListener mOnSignedListener;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is four density-independent pixels, so it looks equally thick on any screen:
        // at density 2.0 it is 8 pixels.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSignedListener(OnSignedListener onSignedListener) {
        mOnSignedListener = onSignedListener;
    }

    public String getSignature() {
        return mSignature.toString();
    }

    /**
     * Redraws a drawing given by getSignature ("" clears the pad).
     */
    public void setSignature(String signature) {
        mSignature = new StringBuilder(signature);
        mPath.reset();
        // For example, "10,20 30,40;5,5" gives two strokes; the first point of each stroke is a
        // moveTo and the rest are lineTo calls. For "", every piece fails the two-part check
        // below, so the path stays empty.
        for (String stroke : signature.split(";")) {
            String[] points = stroke.trim().split(" ");
            for (int i = 0; i < points.length; i++) {
                String[] xy = points[i].split(",");
                if (xy.length != 2) {
                    continue;
                }
                // A piece with one comma but a part that is not a number makes parseFloat throw a
                // NumberFormatException.
                float x = Float.parseFloat(xy[0]);
                float y = Float.parseFloat(xy[1]);
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
        }
        invalidate();
    }

    public void clear() {
        setSignature("");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are cut to whole pixels, so the text holds integers such as "12,40".
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keep the list from scrolling while signing
                getParent().requestDisallowInterceptTouchEvent(true);
                // A separator goes only between strokes, so the text never starts with ";".
                if (mSignature.length() > 0) {
                    mSignature.append(";");
                }
                mSignature.append(x).append(",").append(y);
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mSignature.append(" ").append(x).append(",").append(y);
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mSignature.append(" ").append(x).append(",").append(y);
                mPath.lineTo(x, y);
                if (mOnSignedListener != null) {
                    mOnSignedListener.onSigned(getSignature());
                }
                break;
            default:
                // Other actions, such as a cancel, add nothing to the drawing, skip the redraw and
                // report the event as not consumed.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }
}
