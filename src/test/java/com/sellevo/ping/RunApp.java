/*
 * Runs one command line through MainActivity under Robolectric and writes the output on standard
 * out. The cmd system property is typed into the field, or an empty string if the property is not
 * set. The test waits for NetPing's worker thread to end, and only then reads result_text.
 */
package com.sellevo.ping;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sellevo.cmd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host, Robolectric: opens MainActivity, types the system property cmd
 * into ip_edit, taps result_bt and prints result_text once the command has ended.
 * Run it with: mvn -q test -Dtest=RunApp -Dcmd="uname -a"
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.ip_edit)).setText(System.getProperty("cmd", ""));
		activity.findViewById(R.id.result_bt).performClick();
		// join blocks until the command thread has finished, so all of the output has been
		// produced.
		NetPing.GetInstance(activity).thread.join();
		// Idling then runs the updates still queued on the main looper, so result_text holds all
		// of the output before it is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.print(((TextView) activity.findViewById(R.id.result_text)).getText());
	}
}
