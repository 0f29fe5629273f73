/*
 * Draws two concentric rings over the image, an outer white one and an inner blue one, each as
 * thick as the margin_7 dimension.
 */
package com.pa.calllog.tracker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pa.calllog.tracker.R;

public class CircleImageView extends ImageView {

    private Paint bluePaint;
    private Paint whitePaint;

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setColor(getResources().getColor(R.color.title_blue));
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.margin_7));

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(getResources().getColor(R.color.white));
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.margin_7));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on their radius, so radii w/2 - m and w/2 - 2m give bands that
        // touch. With width 100 and m 7, white covers 39.5 to 46.5 and blue covers 32.5 to 39.5.
        // Both radii use only the width, and the centre uses integer halves.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - getResources().getDimensionPixelSize(R.dimen.margin_7), whitePaint);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - getResources().getDimensionPixelSize(R.dimen.margin_7) * 2, bluePaint);
    }
}
