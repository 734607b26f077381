/*
 * Drives MainActivity under Robolectric through its real widgets and menu items, running real
 * shell commands such as seq and ping and checking what result_text shows. Command output reaches
 * the view on the main looper, so every wait idles that looper while it polls. Each test starts
 * with the static NetPing.netPing cleared, and teardown calls StopPing on it. Long pings are
 * started with a 0.2 s interval and counted as running once two replies appear, so stop, clear and
 * rerun are always tested against a command that is still producing output.
 */
package com.sellevo.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellevo.cmd.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private TextView result;

	@Before
	public void setUp() {
		// Cleared so that no instance left by an earlier test carries over into this one.
		NetPing.netPing = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		result = activity.findViewById(R.id.result_text);
	}

	@After
	public void tearDown() {
		// Runs after every test, so a ping still running when a test ends is stopped before the
		// next test starts.
		NetPing.netPing.StopPing();
	}

	private void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for at most 20000 ms, which is about 400 rounds, before failing.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Idling the looper lets queued output updates reach result_text before the condition
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
		// The shown text goes into the failure message, so the output at that moment can be seen.
		fail("timed out; result_text: " + result.getText());
	}

	private void type(String commandLine) {
		((EditText) activity.findViewById(R.id.ip_edit)).setText(commandLine);
		activity.findViewById(R.id.result_bt).performClick();
	}

	private void runToEnd(String commandLine) throws InterruptedException {
		type(commandLine);
		// The command counts as ended once NetPing's worker thread is no longer alive.
		waitUntil(() -> !NetPing.netPing.thread.isAlive());
	}

	private void startLongPing() throws InterruptedException {
		type("ping -i 0.2 localhost");
		// With a 0.2 s interval, icmp_seq=2 shows up after about 0.4 s, while the ping is still
		// running.
		waitUntil(() -> result.getText().toString().contains("icmp_seq=2"));
	}

	@Test
	public void opensMainScreen() {
		assertTrue(activity.findViewById(R.id.ip_edit) instanceof EditText);
		assertTrue(activity.findViewById(R.id.result_bt) instanceof Button);
		// The text view must be the scroll view's first child, because scrolling to its bottom
		// depends on this.
		assertSame(result, ((ScrollView) activity.findViewById(R.id.result_scrollView)).getChildAt(0));
		assertEquals(View.GONE, activity.findViewById(R.id.limitTip).getVisibility());
		// A PopupMenu gives a real Menu that can be passed to onCreateOptionsMenu outside an
		// action bar.
		Menu menu = new PopupMenu(activity, result).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		for (int id : new int[] { R.id.action_stop, R.id.action_clear, R.id.action_copy, R.id.action_shot, R.id.action_about }) {
			assertNotNull(menu.findItem(id));
		}
	}

	@Test
	public void runsTypedCommandLineAndScrollsToItsEnd() throws InterruptedException {
		// The surrounding spaces check that they are trimmed, and 80 lines are enough to make the
		// view scroll.
		runToEnd(" seq 1 80 ");
		StringBuilder expected = new StringBuilder();
		for (int i = 1; i <= 80; i++) {
			expected.append(i).append('\n');
		}
		assertEquals(expected.toString(), result.getText().toString());
		ScrollView scroll = activity.findViewById(R.id.result_scrollView);
		// Scrolled to the end means the visible bottom edge equals the text's bottom: if the
		// text's bottom is 1600 and the scroll view is 800 high, scrollY must be 800.
		assertEquals(result.getBottom(), scroll.getScrollY() + scroll.getHeight());
	}

	@Test
	public void runningAgainStopsThePreviousCommand() throws InterruptedException {
		startLongPing();
		Process previous = NetPing.netPing.ping;
		runToEnd("seq 1 3");
		// The old ping process must already be dead by the time the new command has finished.
		assertFalse(previous.isAlive());
		// The 500 ms pause covers more than two 0.2 s ping intervals, so any late reply from the
		// old process would have shown up.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The new command's output replaces the old text entirely, with nothing from the ping in
		// front of it or after it.
		assertEquals("1\n2\n3\n", result.getText().toString());
	}

	@Test
	public void blankFieldRunsDefaultCommandLine() throws InterruptedException {
		assertEquals("ping -c 3 localhost", activity.getString(R.string.default_url));
		// A field of spaces alone counts as blank and falls back to default_url.
		runToEnd("   ");
		assertTrue(result.getText().toString(), result.getText().toString().contains("3 packets transmitted"));
	}

	@Test
	public void stopEndsTheCommand() throws InterruptedException {
		startLongPing();
		shadowOf(activity).clickMenuItem(R.id.action_stop);
		waitUntil(() -> !NetPing.netPing.thread.isAlive());
		assertFalse(NetPing.netPing.ping.isAlive());
		String shown = result.getText().toString();
		// The text seen when stopping must stay the same after more than two ping intervals, so
		// nothing is appended once the command has stopped.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, result.getText().toString());
	}

	@Test
	public void clearEmptiesOutputAndNextLineStartsAfresh() throws InterruptedException {
		startLongPing();
		shadowOf(activity).clickMenuItem(R.id.action_clear);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", result.getText().toString());
		waitUntil(() -> result.length() > 0);
		String fresh = result.getText().toString();
		// The first text after clearing must be one whole reply line, never the tail of a line
		// that was cut off.
		assertTrue(fresh, fresh.matches("64 bytes from [^\n]*icmp_seq=\\d+[^\n]*\n"));
	}

	@Test
	public void copiesShownTextByTapOrMenu() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		result.setText("tapped");
		// A tap on the output copies it and shows a toast; the copy menu item copies without
		// needing a tap.
		result.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tapped", clipboard.getText().toString());
		assertEquals("copy ok!", ShadowToast.getTextOfLatestToast());
		result.setText("from menu");
		shadowOf(activity).clickMenuItem(R.id.action_copy);
		assertEquals("from menu", clipboard.getText().toString());
	}

	@Test
	public void screenshotIsSavedAndShared() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_shot);
		// A dialog is showing while the capture runs, and its disappearance marks the end of the
		// capture.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		File png = new File(Environment.getExternalStorageDirectory(), "ping.png");
		// Robolectric runs on the desktop JVM, so ImageIO can decode the saved PNG to check its
		// size.
		BufferedImage image = ImageIO.read(png);
		View screen = activity.getWindow().getDecorView();
		// The saved image must have the same pixel size as the window's decor view.
		assertEquals(screen.getWidth(), image.getWidth());
		assertEquals(screen.getHeight(), image.getHeight());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share intent is wrapped in a chooser and carries the saved file's Uri as its stream.
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aboutShowsAppInfo() {
		shadowOf(activity).clickMenuItem(R.id.action_about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.AT_action_about_soft), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.AT_app_info), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws InterruptedException {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(back);
		assertEquals("Exit,Click again!", ShadowToast.getTextOfLatestToast());
		// 2300 ms is longer than the two-second window, so the next press starts over with a new
		// first press.
		Thread.sleep(2300);
		activity.dispatchKeyEvent(back);
		assertFalse(activity.isFinishing());
		// This press comes right after the previous one, inside the window, so the activity
		// finishes.
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pingSendsTheSavedCount() throws InterruptedException {
		// Saves 2, then an emptied field keeps it.
		for (String count : new String[] { "2", "" }) {
			NetPing.GetInstance(activity).setCount(activity);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(count);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// getPing runs through the taskPing AsyncTask, so the wait watches that task's status
		// rather than NetPing's thread.
		activity.getPing("localhost");
		waitUntil(() -> activity.taskPing.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(result.getText().toString(), result.getText().toString().contains("2 packets transmitted"));
	}

	@Test
	public void pingWithNoNetworkOffersSettings() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, getPing must start no task and must show the notice dialog
		// instead.
		shadowOf(manager).setActiveNetworkInfo(null);
		activity.getPing("localhost");
		assertNull(activity.taskPing);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.at_notice_net_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button opens the system settings screen.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
