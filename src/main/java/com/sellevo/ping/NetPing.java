/*
 * Runs external processes for MainActivity and streams their output to it. Each run reads the
 * process's standard output line by line into stringBuffer and, after every line, sends the whole
 * text so far to MainActivity.Instance.handler under result_code, so the screen shows growing
 * output. The current process and reader are kept in fields so StopPing, called from another
 * thread, can end a run; RunCMD uses that and a join so one worker thread runs at a time.
 * isNeedClear, set by ClearResult, makes the next read line start a new buffer, and the ping count
 * comes from the user_info preferences, with a default of 3.
 */
package com.sellevo.ping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.sellevo.cmd.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetPing {

	public static final String Tag = "NetPing";
	public static final int result_code = 1;
	AsyncTask<String, Integer, String> taskPing;
	StringBuffer stringBuffer;
	private Activity activity;
	Process ping;
	BufferedReader in;
	Thread thread;
	static NetPing netPing;
	SharedPreferences userInfo = null;

	/**
	 * Only the first call's activity is used; every later call returns the same object whatever is
	 * passed.
	 */
	public static NetPing GetInstance(Activity activity) {
		if (netPing == null) {
			netPing = new NetPing(activity);
		}
		return netPing;
	}

	public NetPing(Activity activity) {
		this.activity = activity;
		userInfo = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	public void ClearResult() {
		// The screen is blanked at once by the empty message below, but the buffer is dropped only
		// when the next line is read. Example: ten lines shown, clear, then line eleven arrives,
		// and the screen shows just line eleven.
		isNeedClear = true;
		Message msg = MainActivity.Instance.handler.obtainMessage(result_code, "");
		MainActivity.Instance.handler.sendMessage(msg);
	}

	/**
	 * Destroying the process and closing its reader ends the worker's blocked read, so its loop
	 * exits early; both null checks let this run before any process has started.
	 */
	public void StopPing() {
		if (ping != null) {
			ping.destroy();
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	boolean isNeedClear = false;
	Process process = null;

	public String ping(String ip, Context context) {
		String result = null;
		stringBuffer = new StringBuffer("");
		try {

			// 获取用户设置Ping参数
			int count = userInfo.getInt("count", 3);
			// With count 3 and ip example.com this runs "ping -c 3 -w 100 example.com"; exec
			// splits the string on whitespace, so ip must be one token.
			ping = Runtime.getRuntime().exec("ping -c " + count + " -w 100 " + ip);
			InputStream input = ping.getInputStream();
			in = new BufferedReader(new InputStreamReader(input));

			String content = "";
			while ((content = in.readLine()) != null) {
				Log.e(Tag, "content = " + content + " isNeedClear=" + isNeedClear);
				if (isNeedClear) {
					stringBuffer = new StringBuffer("");
				}
				isNeedClear = false;
				stringBuffer.append(content + "\n");
				Log.i("stringBuffer", "len=" + stringBuffer.length());
				// Each message carries a snapshot of all lines so far, not just the new one.
				Message msg = MainActivity.Instance.handler.obtainMessage(result_code, stringBuffer.toString());
				MainActivity.Instance.handler.sendMessage(msg);
			}

			result = stringBuffer.toString();
			// Waits for the process to exit once its output ends; the status picks the line
			// appended below.
			int status = ping.waitFor();
			// The process has ended; destroy closes its streams.
			ping.destroy();
			Log.i(Tag, "status= " + status);

			// With status 0 the collected output is returned with no added line; 9, 2 and every
			// other status append their own line at the end.
			if (status == 0) {
				result = stringBuffer.toString() + "\n" + "Success";
				return stringBuffer.toString();
			} else if (status == 9) {
				result = status + "Ping is Stoped";
			} else if (status == 2) {
				result = "no permission!";
			} else {
				result = status + " failed~ cannot reach the " + ip + " address";
			}

		} catch (IOException e) {
			// Reached when exec or reading throws; the buffer so far is kept and this line is
			// appended.
			result = "Ping is Stop";
		} catch (InterruptedException e) {
			result = "Ping is InterruptedException";
		} finally {
			Log.i(Tag, "result = " + result);
		}
		return stringBuffer.append(result + "\n").toString();
	}

	public void GetPermission() {
		// Goes through CMDAndroid, so any output goes to the screen, and nothing is read unless
		// runFlag is already true.
		CMDAndroid("chmod 755 /system/bin/ping");
	}

	public boolean runFlag = false;

	/**
	 * CMDAndroid reads lines only while runFlag is true. A command that is still running is stopped,
	 * and its thread has ended, before the next one starts; the flag is set before the new thread
	 * starts.
	 */
	public void RunCMD(String cmd) {
		// Cleared first so the old loop stops at its next check even if its process still has
		// output.
		runFlag = false;
		StopPing();
		if (thread != null) {
			try {
				// Called from the click handler, so the main thread waits here until the old
				// worker has returned.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		runFlag = true;
		RunCmdThread(cmd);
	}

	public void RunCmdThread(final String cmd) {
		// Stored so the next RunCMD can join this thread.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				CMDAndroid(cmd);
			}
		});
		thread.start();
	}

	public void RunCmdAsync(final String cmd) {
		// cancel(true) interrupts the previous task's thread before a new task replaces it.
		if (taskPing != null && !taskPing.isCancelled()) {
			taskPing.cancel(true);
		}
		taskPing = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				return CMDAndroid(arg0[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					// onPostExecute runs on the main thread, so the final text is written straight
					// to the view rather than through handler.
					MainActivity.Instance.textView.setText(result);
				} else {
					MainActivity.Instance.textView.setText("failed");
				}
				super.onPostExecute(result);
			}
		};
		taskPing.execute(cmd);
	}

	public String CMDAndroid(String cmd) {
		Log.e(Tag, "begin cmd");
		stringBuffer = new StringBuffer("");
		// Stays as the final line when exec or reading throws an IOException, since that catch
		// leaves it unchanged.
		String result = "error cmd";
		try {
			Runtime.getRuntime().gc();
			ping = Runtime.getRuntime().exec(cmd);
			InputStream input = ping.getInputStream();
			in = new BufferedReader(new InputStreamReader(input));
			String content = "";
			// runFlag is checked before each read, so clearing it stops the loop only once the
			// current readLine returns.
			while (runFlag && (content = in.readLine()) != null) {
				if (isNeedClear) {
					stringBuffer = new StringBuffer("");
				}
				isNeedClear = false;
				stringBuffer.append(content + "\n");
				Message msg = MainActivity.Instance.handler.obtainMessage(result_code, stringBuffer.toString());
				MainActivity.Instance.handler.sendMessage(msg);
			}

			result = stringBuffer.toString();
			int status = ping.waitFor();
			ping.destroy();
			Log.i(Tag, "status= " + status);

			// Same status mapping as ping, but the failure line names the command.
			if (status == 0) {
				result = stringBuffer.toString() + "\n" + "Success";
				return stringBuffer.toString();
			} else if (status == 9) {
				result = status + "Ping is Stoped";
			} else if (status == 2) {
				result = "no permission!";
			} else {
				result = status + " failed~ run " + cmd + " address";
			}
		} catch (IOException e) {

		} catch (InterruptedException e) {
			result = "cmd InterruptedException";
		}

		return stringBuffer.append(result + "\n").toString();
	}

	public String CMDAndroidSys(String cmd) {
		stringBuffer = new StringBuffer("");
		try {
			// ProcessBuilder takes cmd as a single program name with no argument splitting, and
			// stderr is merged into the stream read below.
			process = new ProcessBuilder().command(cmd).redirectErrorStream(true).start();
			InputStream in = process.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String str;
			while ((str = br.readLine()) != null) {
				System.out.println(str);
				// Lines are joined with no separator, unlike CMDAndroid.
				stringBuffer.append(str);
				Message msg = MainActivity.Instance.handler.obtainMessage(result_code, stringBuffer.toString());
				MainActivity.Instance.handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
			System.err.println("创建进程时出错");
			System.exit(1);
		} finally {
			process.destroy();
		}
		return stringBuffer.toString();
	}

	public String pingHost(String url) {
		Process process = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			// Runs sudo chmod u+s on the system ping binary and collects its merged output, lines
			// joined with no separator.
			process = new ProcessBuilder().command("sudo", "chmod", "u+s", "/system/bin/ping").redirectErrorStream(true).start();
			InputStream in = process.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String str;
			while ((str = br.readLine()) != null) {
				System.out.println(str);
				stringBuilder.append(str);
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
			System.err.println("创建进程时出错");
			System.exit(1);
		} finally {
			process.destroy();
		}
		return stringBuilder.toString();
	}

	public void showMsg(String msg, Context context) {
		if (context != null && msg != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The saved count is used by the next ping call. An empty field, or a number too long for an
	 * int, keeps the saved count.
	 */
	public void setCount(final Activity activity) {
		final EditText et = new EditText(activity);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Prefills the field with the saved count, or 3 when none is saved.
		et.setText(userInfo.getInt("count", 3) + "");
		new AlertDialog.Builder(activity).setTitle("Ping Count").setIcon(android.R.drawable.ic_dialog_info)
				.setView(et).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							// commit writes the preference before returning.
							userInfo.edit().putInt("count", Integer.parseInt(et.getText().toString())).commit();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("Cancel", null).show();

	}

	/**
	 * 校验字符串是否为空,“”,null
	 */
	public static boolean checkNullStr(String str) {
		// Example: null or "" gives true, while "  " gives false, so callers trim first as
		// MainActivity does.
		if (str == null || str == "") {
			return true;
		}
		if (str != null) {
			return str.isEmpty();
		}
		return true;
	}

	/**
	 * 检查网络状态。根据不同状态提示设置网络
	 */
	public static boolean CheckNetworkState(final Context context) {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		// The flag is true only when an active network exists and reports itself available.
		if (manager.getActiveNetworkInfo() != null) {
			flag = manager.getActiveNetworkInfo().isAvailable();
		}
		// The dialog does not block, so false is returned at once while it shows; its positive
		// button opens the system Settings screen.
		if (!flag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.stat_sys_warning);
			builder.setTitle(R.string.at_notice_net_title);
			builder.setMessage(R.string.at_notice_net_msg);
			builder.setPositiveButton(R.string.at_notice_net_bt_sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 跳到设置界面
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					context.startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.at_notice_net_bt_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create();
			builder.show();
		}
		return flag;
	}
}
