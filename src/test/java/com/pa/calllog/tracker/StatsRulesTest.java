/*
 * Checks the figures a group of calls gives, the date ranges of the statistics periods, how the
 * statistics pie redraws after a resize, and how durations are written as text. The `call` helper
 * builds records, and one static counter gives each record its own id. The period test saves calls
 * into the app's own store and drives a `CallLogPresenter` against the `Shown` stub, which keeps
 * only the total and the bounds of a custom period. Choosing period 9 right after another period
 * shows that earlier period's bounds, so the period tests always pick a period first and then 9.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.di.CallLogContract;
import com.pa.calllog.tracker.di.CallLogPresenter;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.CallLogGroup;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.view.SectionPieChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The rules the profile, search and statistics screens rest on: the figures of a group of calls, the
 * statistics periods and durations as text.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsRulesTest {

    /**
     * One minute in milliseconds, used to place calls just before the start of each period.
     */
    private static final long MINUTE = 60_000L;
    /**
     * Static, so ids keep rising across every test in the run and no two records share one.
     */
    private static int nextId = 1;

    /**
     * The type codes follow the counts asserted below: 1 is counted as incoming, 2 as outgoing and
     * 3 as missed; the date is in epoch milliseconds and the duration in seconds.
     */
    private static CallLogRecord call(String number, int type, long date, long seconds) {
        CallLogRecord entry = new CallLogRecord();
        entry.setId(nextId++);
        entry.setNumber(number);
        entry.setType(type);
        entry.setDate(new Date(date));
        entry.setDuration(seconds);
        return entry;
    }

    @Test
    public void groupCountsDurationsAndLongestCalls() {
        long now = System.currentTimeMillis();
        CallLogRecord shortIn = call("+15550101", 1, now, 65);
        CallLogRecord longIn = call("+15550102", 1, now, 300);
        CallLogRecord longOut = call("+15550101", 2, now, 130);
        CallLogRecord shortOut = call("+15550103", 2, now, 20);
        // Worked figures: incoming is 65 + 300 = 365 s ("6m 5s"), outgoing is 130 + 20 = 150 s
        // ("2m 30s"), and the 0 s missed call makes the total 515 s ("8m 35s").
        CallLogGroup group = new CallLogGroup(Arrays.asList(shortIn, longIn, longOut, call("+15550104", 3, now, 0), shortOut));
        assertEquals(2, group.getIncomingCount());
        assertEquals(2, group.getOutgoingCount());
        assertEquals(1, group.getMissedCount());
        assertEquals(5, group.getTotalCount());
        assertEquals("6m 5s", group.getIncomingDuration());
        assertEquals("2m 30s", group.getOutgoingDuration());
        assertEquals("8m 35s", group.getTotalDuration());
        assertSame(longIn, group.getLongestIncomingCall());
        assertSame(longOut, group.getLongestOutgoingCall());
        // 300 s is exactly 5 minutes, so the zero seconds are dropped but the trailing space
        // stays, the same as formatDuration(120) below.
        assertEquals("5m ", group.getLongestIncoming());
        assertEquals("2m 10s", group.getLongestOutgoing());

        // An empty period has neither longest call.
        CallLogGroup empty = new CallLogGroup(Collections.<CallLogRecord>emptyList());
        assertNull(empty.getLongestIncomingCall());
        assertNull(empty.getLongestOutgoingCall());
        assertEquals("0 sec", empty.getTotalDuration());

        // No incoming call: that end is an empty record of 0 seconds, which the screen hides.
        CallLogGroup outgoingOnly = new CallLogGroup(Arrays.asList(longOut, shortOut));
        // Unlike the empty group, the missing end here is a record rather than null, so callers
        // must check its 0 duration.
        assertEquals(0, outgoingOnly.getLongestIncomingCall().getDuration());
        assertSame(longOut, outgoingOnly.getLongestOutgoingCall());
        assertEquals("0 sec", outgoingOnly.getLongestIncoming());
    }

    /** Keeps what the presenter shows: the total of the period, and the bounds a custom period shows. */
    private static class Shown implements CallLogContract.StatisticsView {
        /**
         * The count from the last showSummary call; the tests read it after each applyPeriod.
         */
        int total;
        String start;
        String end;

        public void showSummary(CallLogGroup group) { total = group.getTotalCount(); }
        public void showDurations(CallLogGroup group) { }
        public void showGroupTotal(CallLogGroup group) { }
        public void showStartDate(String date) { start = date; }
        public void showEndDate(String date) { end = date; }
        public void setHasData(boolean hasData) { }
        public void showCallerProfile(String callerNumber) { }
        public void setCustomPeriodVisible(boolean visible) { }
        public void showStartTime(long time) { }
        public void showEndTime(long time) { }
        public void showLongestIncomingCall(CallLogRecord entry) { }
        public void showLongestOutgoingCall(CallLogRecord entry) { }
    }

    /**
     * Counts calls strictly between the two bounds, with both ends excluded; no test date falls
     * exactly on a period start.
     */
    private static int between(List<CallLogRecord> calls, long from, long to) {
        int count = 0;
        for (CallLogRecord entry : calls) {
            count += entry.getDate().getTime() > from && entry.getDate().getTime() < to ? 1 : 0;
        }
        return count;
    }

    @Test
    public void periodsSetTheirRanges() {
        long today = CallLogUtils.startOfToday().getTimeInMillis();
        long month = CallLogUtils.startOfMonth();
        long lastMonth = CallLogUtils.startOfLastMonth();
        long yesterday = CallLogUtils.startOfYesterday();
        List<CallLogRecord> calls = new ArrayList<>();
        // Each date sits one minute before or 1 ms after a period start, and 1000 ms after the
        // epoch is older than every bounded period.
        for (long date : new long[]{today - MINUTE, today + 1, month - MINUTE, month + 1, lastMonth - MINUTE,
                yesterday - MINUTE, 1000}) {
            calls.add(call("+15550101", 2, date, 10));
        }
        // The app's own store is used, so the presenter reads exactly the calls saved here.
        CallLogStore store = CHMApp.getInstance().getComponent().getCallLogStore();
        store.saveRecords(calls);
        Shown shown = new Shown();
        CallLogPresenter presenter = new CallLogPresenter(shown, null, store);
        SimpleDateFormat format = CallLogUtils.createDateFormat();

        // Yesterday ends at today's midnight; a custom period then keeps (and shows) those bounds.
        presenter.applyPeriod(1);
        // Kept so the custom period can be checked against the same count.
        int yesterdayCalls = shown.total;
        presenter.applyPeriod(9);
        assertEquals(format.format(new Date(yesterday)), shown.start);
        assertEquals(format.format(new Date(today)), shown.end);
        assertEquals(yesterdayCalls, shown.total);
        // The count is recomputed rather than fixed because it depends on the day: on the first of
        // a month, month - MINUTE is the same instant as today - MINUTE and also falls in
        // yesterday.
        assertEquals(between(calls, yesterday, today), yesterdayCalls);

        // Last month runs from its first day to this month's first day.
        presenter.applyPeriod(4);
        presenter.applyPeriod(9);
        assertEquals(format.format(new Date(lastMonth)), shown.start);
        assertEquals(format.format(new Date(month)), shown.end);
        assertEquals(between(calls, lastMonth, month), shown.total);

        // Anytime is unbounded: every call, the oldest too, and no bound to show.
        presenter.applyPeriod(8);
        assertEquals(calls.size(), shown.total);
        // Cleared so the nulls below prove that the custom period showed no bound after Anytime,
        // rather than passing on values left from last month.
        shown.start = null;
        shown.end = null;
        presenter.applyPeriod(9);
        assertNull(shown.start);
        assertNull(shown.end);
        assertEquals(calls.size(), shown.total);
    }

    /** The statistics pie of 2 incoming, 2 outgoing and 1 missed call, once its animation has ended. */
    private static SectionPieChartView pie() {
        // Incoming, outgoing and missed counts of 2, 2 and 1; the fourth count and label are zero.
        SectionPieChartView pie = new SectionPieChartView(AppRun.app(), null);
        pie.setCounts(2, 2, 1, 0);
        pie.setSecondaryLabels("2", "2", "1", "0");
        pie.startAnimation();
        // Moves the main looper 2100 ms of simulated time forward so the animation runs through
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        return pie;
    }

    /**
     * Measures with exact specs and lays the view out at that size, so the drawing uses exactly
     * width by height pixels.
     */
    private static Bitmap drawn(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Native graphics mode makes the bitmaps hold real pixels; sameAs compares every pixel, so
     * anything left over from the 1000 by 900 layout would make the resized pie differ from a
     * fresh one.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pieResizedAfterItsAnimationDrawsAsOneDrawnAtThatSize() {
        SectionPieChartView resized = pie();
        drawn(resized, 1000, 900);
        drawn(resized, 700, 600);
        assertTrue(drawn(resized, 700, 600).sameAs(drawn(pie(), 700, 600)));
    }

    @Test
    public void formatDurationWritesHoursMinutesAndSeconds() {
        // 3725 s splits into 3600 + 120 + 5, giving "1h 2m 5s"; zero parts are left out, and 0 s
        // alone becomes "0 sec".
        assertEquals("0 sec", CallLogUtils.formatDuration(0));
        assertEquals("1m 5s", CallLogUtils.formatDuration(65));
        assertEquals("2m ", CallLogUtils.formatDuration(120));
        assertEquals("1h ", CallLogUtils.formatDuration(3600));
        assertEquals("1h 2m 5s", CallLogUtils.formatDuration(3725));
    }
}
