package com.pa.calllog.tracker.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.pa.calllog.tracker.R;

public class SectionPieChartView extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Static and shared by every instance. It stays 100 until initialize() reads the profile
     * picture size, so a measure pass before startAnimation uses 100.
     */
    private static int avatarSize = 100;

    public static final String CALL_TYPE_LABELS[] = new String[]{"Missed", "Rejected", "Incoming", "Outgoing"};

    private float radius;
    private Paint bluePaint;
    private Paint greenPaint;
    private Paint redPaint;
    private Paint pinkPaint;
    private Paint linePaint;
    private Paint textPaint;
    private float centerX, centerY;
    private int incomingCount, outgoingCount, missedCount, rejectedCount, totalCount;
    private float animatedValue;
    private Path incomingPath, outgoingPath, missedPath, rejectedPath;
    private float missedSweep, rejectedSweep, incomingSweep, outgoingSweep;
    private String missedLabel, rejectedLabel, incomingLabel, outgoingLabel;
    private int labelTextSize = 20;
    private float paddingLeft, paddingTop, contentWidth, contentHeight;

    private String incomingCountLabel, outgoingCountLabel, missedCountLabel, rejectedCountLabel;
    private String tertiaryLabel1, tertiaryLabel2, tertiaryLabel3, tertiaryLabel4;


    public SectionPieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SectionPieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows the resolved width, reduced by the avatar size
        int maxWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();

        int w = resolveSizeAndState(maxWidth, widthMeasureSpec, 1);
        // Height is the resolved width less avatarSize, so a 600 px wide view asks for 500 px.
        int h = resolveSizeAndState(MeasureSpec.getSize(w) - SectionPieChartView.avatarSize, heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);

        int basePadding = (getPaddingLeft() + getPaddingRight());
        int paddingY = getPaddingTop() + getPaddingBottom();
        // labelTextSize is also taken off the width, and it is 20 until initialize() runs.
        int actualWidth = width - (basePadding + labelTextSize);
        int actualHeight = height - (paddingY);

        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        contentWidth = actualWidth;
        contentHeight = actualHeight;
        // With width 1000, height 700, no padding and labelTextSize 20, contentWidth is 980, the
        // centre is (490, 350) and radius is min(980, 800) / 3.8 ≈ 210.5.
        centerX = ((paddingLeft + contentWidth)) / 2;
        centerY = (paddingTop + contentHeight) / 2;

        // radius derived from the smaller of the width and the height plus the avatar size
        radius = (float) (Math.min(actualWidth, actualHeight + SectionPieChartView.avatarSize) / 3.8);
    }

    /**
     * Must run before anything is drawn, since the paints and paths stay null until here. It also
     * resets the primary labels to CALL_TYPE_LABELS, replacing any set earlier.
     */
    private void initialize() {
        labelTextSize = getResources().getDimensionPixelSize(R.dimen.font_big);
        SectionPieChartView.avatarSize = getResources().getDimensionPixelSize(R.dimen.contact_pic_size_profile);
        bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stylePaint(bluePaint, Color.argb(255, 69, 162, 221));

        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stylePaint(greenPaint, Color.argb(255, 87, 180, 110));

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stylePaint(redPaint, Color.argb(255, 180, 98, 87));

        pinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stylePaint(pinkPaint, Color.argb(255, 181, 87, 124));

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3f);
        linePaint.setColor(Color.argb(255, 69, 162, 221));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(labelTextSize);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.BLACK);

        incomingPath = new Path();
        outgoingPath = new Path();
        missedPath = new Path();
        rejectedPath = new Path();

        setPrimaryLabels(SectionPieChartView.CALL_TYPE_LABELS[0], SectionPieChartView.CALL_TYPE_LABELS[1], SectionPieChartView.CALL_TYPE_LABELS[2], SectionPieChartView.CALL_TYPE_LABELS[3]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Slices grow in successive 500-unit windows of animatedValue: missed over 0 to 500,
        // rejected over 500 to 1000, and so on. At 250, the missed slice shows half of missedSweep.
        // A slice with count 0 is skipped but keeps its window, so the others keep their timing.
        if (missedCount > 0 && animatedValue > 0) {
            float sweep = missedSweep;
            if (animatedValue <= 500) {
                sweep = (sweep * animatedValue) / 500;
            }
            // Each slice starts where the earlier ones end, clockwise from 3 o'clock, and has its
            // own radius, so the slices differ in size.
            canvas.drawArc(outerBounds(radius * 0.70f), 0, sweep, true, redPaint);
        }
        if (rejectedCount > 0 && animatedValue > 500) {
            float sweep = rejectedSweep;
            if (animatedValue <= 1000) {
                sweep = (sweep * (animatedValue - 500)) / 500;
            }
            canvas.drawArc(outerBounds(radius * 0.78f), missedSweep, sweep, true, pinkPaint);
        }

        if (incomingCount > 0 && animatedValue > 1000) {
            float sweep = incomingSweep;
            if (animatedValue <= 1500) {
                sweep = (sweep * (animatedValue - 1000)) / 500;
            }
            canvas.drawArc(outerBounds(radius * 0.94f), missedSweep + rejectedSweep, sweep, true, bluePaint);
            //draw only the border of the arc
            canvas.drawArc(outerBounds(radius * 0.98f), missedSweep + rejectedSweep, sweep, false, linePaint);
        }
        if (outgoingCount > 0 && animatedValue > 1500) {
            float sweep = outgoingSweep;
            if (animatedValue <= 2000) {
                sweep = (sweep * (animatedValue - 1500)) / 500;
            }
            canvas.drawArc(outerBounds(radius * 0.87f), missedSweep + rejectedSweep + incomingSweep, sweep, true, greenPaint);
        }
        //now draw on top
        if (animatedValue == 2000) {
            //draw texts
            if (missedCount > 0) {
                // Labels appear only on the frame where animatedValue is exactly 2000, which the
                // integer animator reaches on its last frame. Each slice shows its own count label,
                // and all four must be set by then.
                PointF p1 = pointOnCircle(radius * 0.70f, missedSweep / 2);
                PointF pl = drawLeader(missedPath, p1, textPaint.measureText(missedCountLabel));
                canvas.drawPath(missedPath, linePaint);
                // The secondary text sits half a text size below the leader's level and the
                // primary label 10 px above it. On the left the primary starts where the secondary
                // text ends; on the right it ends where the secondary text starts.
                canvas.drawText(missedCountLabel, pl.x, pl.y + labelTextSize / 2, textPaint);

                if (pl.x < centerX) {
                    canvas.drawText(missedLabel, pl.x + textPaint.measureText(missedCountLabel), pl.y - 10, redPaint);
                } else {
                    canvas.drawText(missedLabel, pl.x - redPaint.measureText(missedLabel), pl.y - 10, redPaint);
                }


            }
            if (rejectedCount > 0) {
                PointF p2 = pointOnCircle(radius * 0.78f, missedSweep + rejectedSweep / 2);

                PointF pl = drawLeader(rejectedPath, p2, textPaint.measureText(rejectedCountLabel));
                canvas.drawPath(rejectedPath, linePaint);
                canvas.drawText(rejectedCountLabel, pl.x, pl.y + labelTextSize / 2, textPaint);

                if (pl.x < centerX) {
                    canvas.drawText(rejectedLabel, pl.x + textPaint.measureText(rejectedCountLabel), pl.y - 10, pinkPaint);
                } else {
                    canvas.drawText(rejectedLabel, pl.x - pinkPaint.measureText(rejectedLabel), pl.y - 10, pinkPaint);
                }

            }
            if (incomingCount > 0) {
                // The incoming slice's leader starts at 0.98 of the radius, on its outlined
                // border rather than on the filled slice.
                PointF p3 = pointOnCircle(radius * 0.98f, missedSweep + rejectedSweep + incomingSweep / 2);
                PointF pl = drawLeader(incomingPath, p3, textPaint.measureText(incomingCountLabel));
                canvas.drawPath(incomingPath, linePaint);
                canvas.drawText(incomingCountLabel, pl.x, pl.y + labelTextSize / 2, textPaint);

                if (pl.x < centerX) {
                    canvas.drawText(incomingLabel, pl.x + textPaint.measureText(incomingCountLabel), pl.y - 10, bluePaint);

                } else {
                    canvas.drawText(incomingLabel, pl.x - bluePaint.measureText(incomingLabel), pl.y - 10, bluePaint);
                }


            }
            if (outgoingCount > 0) {
                PointF p4 = pointOnCircle(radius * 0.87f, missedSweep + rejectedSweep + incomingSweep + outgoingSweep / 2);
                PointF pl = drawLeader(outgoingPath, p4, textPaint.measureText(outgoingCountLabel));
                canvas.drawPath(outgoingPath, linePaint);
                canvas.drawText(outgoingCountLabel, pl.x, pl.y + labelTextSize / 2, textPaint);

                if (pl.x < centerX) {
                    canvas.drawText(outgoingLabel, pl.x + textPaint.measureText(outgoingCountLabel), pl.y - 10, greenPaint);
                } else {
                    canvas.drawText(outgoingLabel, pl.x - redPaint.measureText(outgoingLabel), pl.y - 10, greenPaint);
                }
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator is built with ofInt, so the value is an Integer.
        animatedValue = (Integer) valueAnimator.getAnimatedValue();
        invalidate();
    }

    private RectF outerBounds(float radius) {
        return new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    private void stylePaint(Paint paint, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_normal));
        paint.setFakeBoldText(true);
    }

    private PointF pointOnCircle(float radius, float degree) {
        //return the point on the given circle of the given angle
        PointF p0 = new PointF();
        // Uses the same centre as centerX and centerY. Angles are in degrees, clockwise from 3
        // o'clock, because the canvas y axis points down.
        p0.x = (float) (radius * Math.cos(Math.toRadians(degree))) + (paddingLeft + contentWidth) / 2;
        p0.y = (float) (radius * Math.sin(Math.toRadians(degree))) + (paddingTop + contentHeight) / 2;
        return p0;
    }

    /**
     * Sets path to a leader: a slanted segment from the slice point, then a horizontal run away
     * from the centre. It returns where the secondary text starts: just past the run on the right,
     * or so the text ends 3 px before the run on the left. With radius 210 that is 42 px across,
     * 52 px up or down, then a 175 px run.
     */
    private PointF drawLeader(Path path, PointF p0, float textWidth) {
        PointF posTextLeft;
        float obliqueX = (int) (radius / 5);
        float obliqueY = (int) (radius / 4);
        float straightX = (int) (radius / 1.2);
        path.reset();
        // A point above the centre gets its leader bent upward, away from the chart.
        if (p0.y < centerY) {
            // The leader line points UP
            obliqueY = -obliqueY;
        }
        if (p0.x < centerX) {
            //Start drawing from the left
            path.moveTo(p0.x - straightX, p0.y + obliqueY);
            //draw Oblique
            path.lineTo(p0.x - obliqueX, p0.y + obliqueY);
            //draw precise end point
            path.lineTo(p0.x, p0.y);
            posTextLeft = new PointF(p0.x - straightX - textWidth - 3, p0.y + obliqueY);
        } else {
            //Start drawing from the right
            path.moveTo(p0.x, p0.y);
            //draw Oblique
            path.lineTo(p0.x + obliqueX, p0.y + obliqueY);
            //draw the straight part
            path.lineTo(p0.x + straightX, p0.y + obliqueY);
            posTextLeft = new PointF(p0.x + straightX, p0.y + obliqueY);
        }

        return posTextLeft;
    }

    public void startAnimation() {
        initialize();
        // Runs 0 to 2000 over 2000 ms with a linear interpolator, so animatedValue tracks elapsed
        // milliseconds.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 2000);
        valueAnimator.setDuration(2000);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(this);
        valueAnimator.start();
    }

    /**
     * Arguments come in the order incoming, outgoing, missed, rejected, not in slice order.
     */
    public void setCounts(int incomingCount, int outgoingCount, int missedCount, int rejectedCount) {
        this.incomingCount = incomingCount;
        this.outgoingCount = outgoingCount;
        this.missedCount = missedCount;
        this.rejectedCount = rejectedCount;
        this.totalCount = this.incomingCount + this.outgoingCount + this.missedCount + this.rejectedCount;
        // With all counts 0 the old sweeps stay, but nothing is drawn because every count check in
        // onDraw fails.
        if (totalCount == 0) return;

        // Integer division truncates each share and the outgoing slice takes the remainder, so the
        // sweeps always add up to 360. Counts 1, 1, 1, 4 for missed, rejected, incoming and
        // outgoing give 51, 51, 51 and 207 degrees.
        missedSweep = (missedCount * 360) / (totalCount);
        rejectedSweep = (rejectedCount * 360) / (totalCount);
        incomingSweep = (incomingCount * 360) / (totalCount);
        outgoingSweep = 360 - (missedSweep + rejectedSweep + incomingSweep);
    }

    /**
     * Needs at least four labels, taken in slice order missed, rejected, incoming, outgoing; extra
     * ones are ignored.
     */
    public void setPrimaryLabels(String... primaryLabels) {
        missedLabel = primaryLabels[0];
        rejectedLabel = primaryLabels[1];
        incomingLabel = primaryLabels[2];
        outgoingLabel = primaryLabels[3];
    }

    public void setSecondaryLabels(String... secondaryLabels) {
        incomingCountLabel = secondaryLabels[0];
        outgoingCountLabel = secondaryLabels[1];
        missedCountLabel = secondaryLabels[2];
        rejectedCountLabel = secondaryLabels[3];
    }

    public void setTertiaryLabels(String... tertiaryLabels) {
        tertiaryLabel1 = tertiaryLabels[0];
        tertiaryLabel2 = tertiaryLabels[1];
        tertiaryLabel3 = tertiaryLabels[2];
        tertiaryLabel4 = tertiaryLabels[3];
    }

}
