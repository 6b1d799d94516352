/*
 * Robolectric tests for MainActivity, launched through the package's launcher intent. Each test
 * acts as a user would: it clicks the begin button, writes log lines, sends Bluetooth discovery
 * broadcasts and picks menu items. It then reads back the message box, the button label and the
 * address buttons in button_container. The log reader runs on its own thread, so startSearch and
 * waitFor mix real sleeps with main-looper idling before anything is asserted, and endSearch quits
 * any reader a test leaves running.
 */
package com.dallador.android.bluetoothmacfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Message expected at launch, and again after a search is stopped.
     */
    private static final String PROMPT = "Press the button above to start searching. Do not turn on your device yet.";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openFromLauncher() {
        app = RuntimeEnvironment.getApplication();
        // Asserting the launch intent's class proves that MainActivity is the launcher entry;
        // setup() then takes it through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    @After
    public void endSearch() {
        // lr is null when no search was started or it was already stopped; quitting it keeps a
        // live reader thread from writing into the next test.
        if (activity.lr != null) {
            activity.lr.quit();
        }
    }

    @Test
    public void opensWithButtonPromptHeaderAndEmptyList() {
        assertEquals(R.drawable.icon, app.getApplicationInfo().icon);
        assertEquals("Bluetooth Address Finder", app.getApplicationInfo().loadLabel(app.getPackageManager()));
        assertEquals(app.getString(R.string.beginbtntxt), button().getText().toString());
        assertEquals(PROMPT, message());
        assertEquals(app.getString(R.string.hello), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertTrue(addresses().isEmpty());
    }

    @Test
    public void startNeedsAnAdapterThatIsOn() {
        // Both refusals are checked in order: no adapter at all, then an adapter that is off.
        // Neither creates a reader or changes the button label.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        button().performClick();
        idle();
        assertEquals("Bluetooth is not supported on this android device.", message());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_OFF);
        button().performClick();
        idle();
        assertEquals("You should first turn on bluetooth though....", message());
        assertNull(activity.lr);
        assertEquals(app.getString(R.string.beginbtntxt), button().getText().toString());
    }

    @Test
    public void searchListsAddressesFromLogAndDiscoveryOnce() throws Exception {
        startSearch();
        assertEquals(app.getString(R.string.endbtntxt), button().getText().toString());
        assertTrue(adapter().isDiscovering());

        // Three lines yield two entries. Dash, underscore and lower-case forms come out as
        // upper-case colon form, the line under MainActivity.tag is ignored, and the underscore
        // copy repeats the first address.
        Log.i("Other", "seen 00-1a-2B-3c-4D-5e");
        Log.i(MainActivity.tag, "own 22:33:44:55:66:77");
        Log.i("Other", "again 00_1A_2B_3C_4D_5E, then 11:22:33:44:55:66");
        waitFor(() -> addresses().size() == 2);
        assertEquals(List.of("00:1A:2B:3C:4D:5E", "11:22:33:44:55:66"), addresses());

        // A discovered address already in the list adds nothing; a new one is appended after the
        // log-found entries.
        found("00:1A:2B:3C:4D:5E");
        found("AA:BB:CC:DD:EE:0F");
        assertEquals(List.of("00:1A:2B:3C:4D:5E", "11:22:33:44:55:66", "AA:BB:CC:DD:EE:0F"), addresses());

        // A discovery that finishes during a search is expected to be restarted, so isDiscovering
        // is true again after the broadcast.
        adapter().cancelDiscovery();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertTrue(adapter().isDiscovering());
    }

    @Test
    public void stopEndsSearchAndNextStartClearsList() throws Exception {
        startSearch();
        // The thread is kept now because stopping sets lr to null.
        Thread reader = activity.lr.loggingThread;
        found("AA:BB:CC:DD:EE:0F");

        button().performClick();
        idle();
        assertFalse(reader.isAlive());
        assertFalse(adapter().isDiscovering());
        assertNull(activity.lr);
        assertEquals(app.getString(R.string.beginbtntxt), button().getText().toString());
        assertEquals(PROMPT, message());
        // A device found after stopping must not reach the list.
        found("11:22:33:44:55:66");
        assertEquals(List.of("AA:BB:CC:DD:EE:0F"), addresses());

        // A new start clears the addresses left from the previous search.
        button().performClick();
        idle();
        assertTrue(addresses().isEmpty());
    }

    @Test
    public void tappingAnAddressCopiesIt() {
        // Called directly with no search running; idle() runs any work queued on the main looper
        // before the button is read.
        activity.notifyNewAddress("00:1A:2B:3C:4D:5E");
        idle();
        ((LinearLayout) activity.findViewById(R.id.button_container)).getChildAt(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("00:1A:2B:3C:4D:5E", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals("Address 00:1A:2B:3C:4D:5E copied to clipboard.", ShadowLog.getLogsForTag(MainActivity.tag).get(0).msg);
    }

    @Test
    public void aboutShowsDialog() {
        // Fires the menu item through the window's options panel, as a user selecting it would.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.about_menu_item, 0));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Made by Example Apps."));
        assertEquals("OK", about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void faqOpensItsAddress() {
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.faq_menu_item, 0));
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://android.example/btafinder/btafinder-faq", faq.getDataString());
    }

    @Test
    public void leavingFinishesAndDestroyingStopsSearch() throws Exception {
        startSearch();
        Thread reader = activity.lr.loggingThread;
        // Pausing alone should finish the activity; destroying it must then quit the reader and
        // clear lr.
        controller.pause();
        assertTrue(activity.isFinishing());
        controller.stop().destroy();
        assertNull(activity.lr);
        assertFalse(reader.isAlive());
    }

    @Test
    public void logcatEndingByItselfIsReported() throws Exception {
        // Moving aside the log file named by ROBOLECTRIC_LOG makes logcat stop at once. The
        // reader's own ending is then reported with logcat's error text, and the finally block
        // puts the file back for later tests.
        File log = new File(System.getenv("ROBOLECTRIC_LOG"));
        File aside = new File(log.getPath() + ".aside");
        assertTrue(log.renameTo(aside));
        try {
            turnOnAndStart();
            waitFor(() -> message().startsWith("The logcat reader was unexpectedly finished."));
            assertTrue(message().endsWith("Details: logcat: no log to read at '" + log.getPath() + "'"));
        } finally {
            assertTrue(aside.renameTo(log));
        }
    }

    /**
     * Turns the adapter on and clicks begin; the first message confirms the search was accepted.
     */
    private void turnOnAndStart() {
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
        button().performClick();
        idle();
        assertEquals("Starting the procedure...", message());
    }

    /**
     * Starts a search and takes it past the reader's first second, as MainActivity's own "..." line
     * does. An address logged within that second is skipped, so the tests' lists never hold it.
     */
    private void startSearch() throws Exception {
        turnOnAndStart();
        // Logged inside the reader's first second, so it must never appear in any list.
        Log.i("Other", "early 33:44:55:66:77:88");
        // The real sleep lets the reader thread pass its first second. idleFor then moves the main
        // looper's clock 1.5 s ahead, so delayed posts such as the "Searching..." text can run.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> message().startsWith("Searching... Put your device into discovery mode."));
    }

    private void found(String address) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        // getRemoteDevice builds the device that the ACTION_FOUND extra carries from the address
        // string.
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter().getRemoteDevice(address));
        activity.sendBroadcast(found);
        idle();
    }

    /**
     * Polls up to 100 times, 50 ms apart, for about 5 s in all. It idles the main looper each
     * round so that posts from the reader thread run. The final assert fails the test if the
     * condition never held.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs only the tasks due now on the main looper; delayed ones need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private Button button() {
        return activity.findViewById(R.id.beginbtn);
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.message_txtbox)).getText().toString();
    }

    /**
     * Keeps the on-screen order, because the tests compare whole lists.
     */
    private List<String> addresses() {
        LinearLayout list = activity.findViewById(R.id.button_container);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((Button) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
