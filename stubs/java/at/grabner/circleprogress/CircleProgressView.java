/*
 * Stand-in for CircleProgressView (at.grabner.circleprogress), which no registry serves: a View
 * that draws its value (0 to 100) as a filled slice of a circle, moves the value over the given
 * time and reports each value, the exact end value last. A newly set animation-state listener is
 * told the current state, then each change.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(float value);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mValue;
    private AnimationState mState = AnimationState.IDLE;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mStep;
    private OnProgressChangedListener mProgressListener;
    private AnimationStateChangedListener mStateListener;

    /**
     * Attributes go only to View here; the library also reads its own styled attributes from them.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(0xd3, 0x2f, 0x2f));
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mProgressListener = listener;
    }

    public void setOnAnimationStateChangedListener(AnimationStateChangedListener listener) {
        mStateListener = listener;
        listener.onAnimationStateChanged(mState);
    }

    public void setValue(float value) {
        mValue = value;
        invalidate();
        if (mProgressListener != null) {
            mProgressListener.onProgressChanged(value);
        }
    }

    public void setValueAnimated(float to, long duration) {
        setValueAnimated(mValue, to, duration);
    }

    public void setValueAnimated(final float from, final float to, final long duration) {
        mHandler.removeCallbacks(mStep);
        final long start = SystemClock.uptimeMillis();
        mStep = new Runnable() {
            @Override
            public void run() {
                float done = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) duration);
                setValue(done < 1f ? from + (to - from) * done : to);
                if (done < 1f) {
                    mHandler.postDelayed(this, 16);
                } else {
                    setState(AnimationState.IDLE);
                }
            }
        };
        setState(AnimationState.ANIMATING);
        mHandler.post(mStep);
    }

    private void setState(AnimationState state) {
        if (state != mState) {
            mState = state;
            if (mStateListener != null) {
                mStateListener.onAnimationStateChanged(state);
            }
        }
    }

    /**
     * Draws a filled slice clockwise from the top, 3.6 degrees per unit, so 100 is a full circle;
     * the library draws a ring-shaped bar with text and has a settable maximum.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawArc(new RectF(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius,
                getHeight() / 2f + radius), -90, 3.6f * mValue, true, mPaint);
    }
}
