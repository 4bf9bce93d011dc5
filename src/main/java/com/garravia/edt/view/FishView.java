/*
 * An animated fish that swims inside its parent view. The constructor starts two Handler loops
 * that share the view's state: one steps through the eight frames every 100 ms, using the mirrored
 * set while inverted is true, and the other calls update every 10 ms to move the fish by changing
 * its layout margins. The view stays GONE until the parent has a positive width; the fish then
 * appears at a random height just past the left or right edge. A tap gives a speed boost that
 * fades over the next 100 updates, and both loops stop on detach.
 */
package com.garravia.edt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garravia.edt.R;
import com.garravia.edt.util.Util;

public class FishView extends ImageView {
    private static final int[] images = new int[]{R.drawable.fish_1, R.drawable.fish_2,
            R.drawable.fish_3, R.drawable.fish_4, R.drawable.fish_5, R.drawable.fish_6,
            R.drawable.fish_7, R.drawable.fish_8};
    private final Bitmap[] bitmaps = new Bitmap[images.length];
    /**
     * Mirrored copies of each frame, shown while the fish swims right (dx > 0).
     */
    private final Bitmap[] invBitmaps = new Bitmap[images.length];
    private final Handler handler;
    private final float size;
    private final int sizePx;
    private final RelativeLayout.LayoutParams layoutParams;
    private final float speedX, speedY;
    private float x, y;
    private float dx, dy;
    private int current;
    private boolean inverted;
    private int boost;
    private boolean started;
    private int screenW, screenH;

    public FishView(Context context) {
        this(context, null);
    }

    public FishView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);

        for (int i = 0; i < images.length; i++) {
            bitmaps[i] = BitmapFactory.decodeResource(getResources(), images[i]);
            // The -1 x-scale in matrix flips the frame left to right.
            invBitmaps[i] = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), images[i]),
                    0, 0, Util.dpToPixels(27), Util.dpToPixels(23), matrix, true);
        }

        current = 0;
        inverted = false;

        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                current++;

                if (current > bitmaps.length - 1)
                    current = 0;

                setImageBitmap(inverted ? invBitmaps[current] : bitmaps[current]);
                handler.postDelayed(this, 100);
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                update();
                handler.postDelayed(this, 10);
            }
        });

        // Random size from 45 to 65 dp. The image matrix below scales frames by size / 27, so a
        // size of 54 draws them at twice their size.
        size = (float) (45 + (Math.random() * 20));
        sizePx = Util.dpToPixels(size);
        layoutParams = new RelativeLayout.LayoutParams(sizePx, sizePx);
        setLayoutParams(layoutParams);
        x = 50;
        y = 50;
        dx = 1;
        dy = 1;
        // Speeds are pixels per 10 ms tick, multiplied by dx or dy, which stay within [-1, 1].
        speedX = Util.dpToPixels(1.0f);
        speedY = Util.dpToPixels(0.5f);
        boost = 0;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boost = 100;
                // Resets a drifted dx to a full ±1 in its current direction. Boost 100 multiplies
                // speed by 100 / 10 + 1 = 11, and that factor falls back to 1 as boost drops by
                // one per tick.
                dx = Math.signum(dx);
            }
        });

        started = false;
        setVisibility(View.GONE);
        setScaleType(ImageView.ScaleType.MATRIX);

        Matrix mat = new Matrix();
        mat.postScale(size / 27, size / 27);
        setImageMatrix(mat);
    }

    private void update() {
        // The parent's size is read on the first tick where its width is positive and kept in
        // screenW and screenH for the bounds checks.
        if (((View) getParent()).getWidth() > 0 && !started) {
            screenW = ((View) getParent()).getWidth();
            screenH = ((View) getParent()).getHeight();
            y = (float) (Math.random() * screenH);

            if (Math.random() > 0.5) {
                // -sizePx puts the fish fully past the left edge heading right; screenW puts it
                // just past the right edge heading left.
                x = -sizePx;
                dx = 1;
            } else {
                x = screenW;
                dx = -1;
            }

            started = true;
            setVisibility(View.VISIBLE);
        }

        if (started) {
            if (boost > 0)
                boost--;

            // With boost 50 and speedX 2 px, a step is 2 * (50 / 10 + 1) = 12 px.
            x += dx * speedX * ((boost / 10.0f) + 1);

            // Going more than half a fish width past the right edge, or 1.5 widths past the left,
            // undoes the step and reverses dx, so the fish turns while out of sight.
            if (dx > 0 && (x > screenW + 0.5f * sizePx) ||
                    dx < 0 && (x < -1.5f * sizePx)) {
                x -= dx * speedX * ((boost / 10.0f) + 1);
                dx = -dx;
            }

            y += dy * speedY * ((boost / 10.0f) + 1);

            // Keeps the top margin between 0 and screenH - sizePx, so the whole fish stays inside
            // vertically.
            if (dy > 0 && (y > screenH - sizePx) || dy < 0 && (y < 0)) {
                y -= dy * speedY * ((boost / 10.0f) + 1);
                dy = -dy;
            }

            // dy changes by at most ±1/3 each tick. On about 5% of ticks dx changes by at most
            // ±0.05. Both are then clamped to [-1, 1].
            dy += (Math.random() - 0.5) / 1.5;
            dy = Math.max(-1, Math.min(1, dy));

            if (Math.random() > 0.95f)
                dx += (Math.random() - 0.5) / 10;

            dx = Math.max(-1, Math.min(1, dx));

            // The frame loop reads inverted on its next step, so the facing changes within 100 ms.
            inverted = dx > 0;
            setPos(x, y);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The fish is gone with its screen: the animation and the movement stop
        handler.removeCallbacksAndMessages(null);
    }

    private void setPos(float x, float y) {
        // Position is set through RelativeLayout margins, cut to whole pixels, and setLayoutParams
        // asks for a new layout on each tick.
        layoutParams.leftMargin = (int) x;
        layoutParams.topMargin = (int) y;
        setLayoutParams(layoutParams);
    }
}
