/*
 * Hosts the screen where a host or command is typed and run, with live output shown in a
 * scrollable text view. A button click hands the trimmed text, or the default_url string when it
 * is empty, to the shared NetPing instance, whose worker thread posts each growing output to
 * handler. The same handler also hides the loading view after a screenshot and shows toasts. The
 * static Instance, set in onCreate, is how NetPing reaches handler and textView, so onCreate must
 * run before NetPing sends any output.
 */
package com.sellevo.ping;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevo.SysConvert.tools.MySoftHelper;
import com.sellevo.cmd.R;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

	TextView textView;
	Button resultBt;
	EditText editText;
	ScrollView result_scrollView;
	private LinearLayout myAdview;

	AsyncTask<String, Integer, String> taskPing;
	boolean isPinging;
	public static MainActivity Instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that NetPing, which posts through Instance rather than through the activity
		// it was given, reaches this activity's handler and views.
		Instance = this;
		setContentView(R.layout.activity_main);
		textView = findViewById(R.id.result_text);
		resultBt = findViewById(R.id.result_bt);
		editText = findViewById(R.id.ip_edit);
		result_scrollView=findViewById(R.id.result_scrollView);
		resultBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String addressString = editText.getText().toString().trim();
				if (NetPing.checkNullStr(addressString)) {
					addressString = getString(R.string.default_url);
				}
				// The text is passed whole to RunCMD, which stops any running command and waits
				// for its thread before starting this one on a new thread.
				NetPing.GetInstance(MainActivity.this).RunCMD(addressString);
				Log.i(getPackageName(), "Click");
			}
		});
		// Tapping the output copies it, the same as the copy menu item.
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CopyResult();
			}
		});
		// Creates the shared NetPing with this activity on first launch; later calls return that
		// same object.
		NetPing.GetInstance(this);
		ShowBannerAd();
	}
	
	public void ShowBannerAd() {
		findViewById(R.id.limitTip).setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_shot:
			TakeScreenShot();
			break;
		case R.id.action_copy:
			CopyResult();
			break;
		case R.id.action_about:
			MySoftHelper.ShowSoftInfoDialog(this, getString(R.string.AT_action_about_soft),getString(R.string.AT_app_info));
			break;
		case R.id.action_stop:
			 StopPing();
			 break;
		case R.id.action_clear:
			 NetPing.GetInstance(this).ClearResult();
			 break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void CopyResult() {
		if (textView != null) {
			ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// 从控件获取文本并复制
			 clipBoard.setText(textView.getText().toString());
			// The message goes through handler, which shows it as a toast.
			ShowMsg("copy ok!");
		}
	}

	

	public void TakeScreenShot() {
		// Hidden again when the background task posts message 2 to handler.
		showLoading();
		AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... arg0) {
				// Capturing, saving and sharing all run in doInBackground; onPostExecute then
				// posts 2 so handler hides the loading view.
				return ScreenShot.shoot(MainActivity.this);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				handler.sendEmptyMessage(2);
				super.onPostExecute(result);
			}
		};
		task.execute("");
	}

	public void getPing(String ipAddString) {
		// Returns while a previous ping is still running; the flag is set in doInBackground and
		// cleared in onPostExecute or onCancelled.
		if (isPinging) {
			return;
		}
		if (ipAddString == null) {
			return;
		}
		// When no network is available, CheckNetworkState shows a dialog and returns false, so no
		// ping starts.
		if (NetPing.CheckNetworkState(this)) {
			textView.setText("now, ping " + ipAddString);
			taskPing = new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... arg0) {
					isPinging = true;
					// Lines reach handler as they arrive; the returned text, with its status line,
					// replaces them when the task ends.
					return NetPing.GetInstance(MainActivity.this).ping(arg0[0], MainActivity.this);
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						textView.setText(result);
					} else {
						textView.setText("failed");
					}
					isPinging = false;
					super.onPostExecute(result);
				}

				@Override
				protected void onCancelled() {
					isPinging = false;
					super.onCancelled();
				}

			};
			taskPing.execute(ipAddString);
		}
	}

	public void StopPing() {
		NetPing.GetInstance(this).StopPing();
		// The reference is dropped without cancelling the task; the process itself is ended by
		// NetPing.StopPing, which ends the read loop.
		taskPing = null;
	}

	/**
	 * Created with the activity on the main thread, so messages from worker threads are handled
	 * there and views are touched only on that thread. result_code carries the full output so far,
	 * 2 ends the screenshot loading view, and -1 carries toast text.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NetPing.result_code) {
				String result = msg.obj.toString();
				textView.setText(result);
				// Scrolls once the new text is laid out, so that its last line shows.
				result_scrollView.post(new Runnable() {
					@Override
					public void run() {
						result_scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			} else if (msg.what == 2) {
				hideLoading();
			}
			else if (msg.what == -1) {
				HandleMsg(msg.obj.toString());
			}
			super.handleMessage(msg);
		}
	};

	public void ShowMsg(String msg) {
		if (msg != null) {
			// Posting rather than toasting directly lets background threads call this method.
			Message message = handler.obtainMessage(-1, msg);
			handler.sendMessage(message);
		}
	}

	public void HandleMsg(String msg) {
		if (msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	// 退出去 标示符
		private static Boolean isExit = false;
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				exitBy2Click(); // 调用双击退出函数
				break;
			}
			return false;
		}

		/**
		 * 双击退出函数
		 */
		private void exitBy2Click() {
			Timer tExit = null;
			// Example: a press at 0 ms sets the flag and starts a 2000 ms timer; a press at 1500
			// ms finds it set and finishes, while a press at 2500 ms finds it reset and shows the
			// prompt again.
			if (isExit == false) {
				isExit = true; // 准备退出
				Toast.makeText(this, "Exit,Click again!", Toast.LENGTH_SHORT).show();
				tExit = new Timer();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's own thread, not the main thread.
						isExit = false; // 取消退出
					}
				}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

			} else {
				finish();
			}
		}
}
