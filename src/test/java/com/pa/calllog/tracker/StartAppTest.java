/*
 * Loads calls and contacts from a text file into the emulated phone, starts the app, and checks
 * that History lists every call, by number or by its contact's name, under the first call's date
 * header. It also prints the screen's texts when `-Dcalls` is given and saves a screenshot. The
 * main screen is stopped and restarted to check that the header survives. `numberOrName` reads the
 * same file again to find the name that a call's row should show.
 */
package com.pa.calllog.tracker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the app launched on the calls of a file (README's start command names another file
 * with -Dcalls=...) ends on the main screen, whose History tab lists them under their date header.
 * File lines: "call NUMBER incoming|outgoing|missed yyyy-MM-ddTHH:mm SECONDS" and "contact NUMBER NAME".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartAppTest {

    @Test
    public void startListsTheCallsOnTheHistoryTab() throws Exception {
        // With no `calls` property, the file bundled under `src/test/resources` is used.
        File calls = new File(System.getProperty("calls", "src/test/resources/calls.txt"));
        // Output is printed only when a file was named on the command line.
        AppRun.print = System.getProperty("calls") != null;
        AppRun.setUpDevice();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        List<String> expected = new ArrayList<>();
        String firstDay = null;
        for (String line : Files.readAllLines(calls.toPath())) {
            // Splitting into at most 5 fields gives a call line its five parts; contact names can
            // contain spaces and are re-split with a limit of 3.
            String[] f = line.trim().split("\\s+", 5);
            if (f[0].equals("call")) {
                // Any type word other than incoming or outgoing is taken as missed.
                int type = f[2].equals("incoming") ? CallLog.Calls.INCOMING_TYPE
                        : f[2].equals("outgoing") ? CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.MISSED_TYPE;
                AppRun.addCall(f[1], type, dateFormat.parse(f[3]).getTime(), Long.parseLong(f[4]));
                expected.add(f[1]);
                if (firstDay == null) {
                    // The header text is built from the first call line only, as month
                    // abbreviation, two-digit day and year, in the default locale.
                    firstDay = new SimpleDateFormat("MMM dd, yyyy").format(dateFormat.parse(f[3]));
                }
            } else if (f[0].equals("contact")) {
                AppRun.addContact(line.trim().split("\\s+", 3)[2], f[1]);
            }
        }

        MainLogActivity main = AppRun.start();
        assertNotNull("the start ends on the main screen", main);
        ListView history = main.findViewById(android.R.id.list);
        // More rows than calls are awaited, because the list also holds at least one date header.
        assertTrue(AppRun.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() > expected.size()));
        AppRun.layOut(main);
        StringBuilder rows = new StringBuilder();
        // Every position is inflated from the adapter, not just the laid-out children, so rows
        // below the visible area are included.
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            rows.append(AppRun.texts(history.getAdapter().getView(i, null, history)));
        }
        String shown = rows.toString();
        AppRun.say("== Main screen: History ==\n" + AppRun.texts(main.findViewById(R.id.toolbarMain))
                + AppRun.texts(main.findViewById(R.id.tabStripPagerCallLogs)) + shown);
        // The screenshot path defaults to `target/main-screen.png` and can be changed with
        // `-Dpng`.
        File png = new File(System.getProperty("png", "target/main-screen.png"));
        AppRun.savePng(main, png);
        AppRun.say("Screenshot: " + png.getAbsolutePath());

        // Home and back: the main screen stops and restarts as the system takes it.
        AppRun.stop(main);
        AppRun.restart(main);
        AppRun.layOut(main);
        // After the stop and restart, the re-laid-out list must still show the date header.
        assertTrue(AppRun.texts(history).contains(firstDay));

        for (String number : expected) {
            // A call shows its contact's name where one matches, else its number.
            assertTrue(shown, shown.contains(number) || shown.contains(numberOrName(calls, number)));
        }
        assertTrue("date header", shown.contains(firstDay));
    }

    /**
     * Returns the name from the first contact line whose number matches, and the number itself
     * when no contact line matches.
     */
    private static String numberOrName(File calls, String number) throws Exception {
        for (String line : Files.readAllLines(calls.toPath())) {
            String[] f = line.trim().split("\\s+", 3);
            if (f[0].equals("contact") && f[1].equals(number)) {
                return f[2];
            }
        }
        return number;
    }
}
