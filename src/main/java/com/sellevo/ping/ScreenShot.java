/*
 * Captures the activity's window as a bitmap, drops the status bar rows, writes it as ping.png at
 * the root of external storage, and opens a share chooser for that file. shoot runs these steps in
 * order, so the file is written before the share intent points at it. Each shot overwrites the
 * previous file.
 */
package com.sellevo.ping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShot {

	private static String tag = "ScreenShot";
	private static String TABLE_NAME = "PingScreenShot";
	private static String BITMAP_VALUES = "ScreenShot";
	private static String USER_NAME = "ScreenShot";
	private static String USER_AGE = "ScreenShot";

	/**
	 * This reads the decor view's drawing cache and drops the status bar at its top. For example, a
	 * 1920-pixel-high cache with frame.top = 72 yields rows 72 to 1919.
	 */
	private static Bitmap takeScreenShot(Activity activity) {
		// View是客户绘制view的一个入口句柄，要获得view的当前截屏，需要声明一个view(在这里是rootView),然后指向要截图的view，如下
		View view = activity.getWindow().getDecorView();
		// 设置是否可以进行绘图缓存
		view.setDrawingCacheEnabled(true);
		// 如果绘图缓存无法，强制构建绘图缓存
		view.buildDrawingCache();
		// 返回这个缓存视图
		Bitmap bitmap = view.getDrawingCache();

		// 获取状态栏高度
		Rect frame = new Rect();
		// The visible frame's top edge is used as the status bar height for the crop below.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;

		Log.i("TAG", "" + statusBarHeight);
		// 截取的高度减去状态栏高度
		Bitmap b = Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(), bitmap.getHeight() - statusBarHeight);
		view.destroyDrawingCache();
		return b;
	}

	public void SaveToSqlite(Activity activity, Bitmap bmp) {
	}

	/**
	 * 保存图片
	 * 
	 * @param bm
	 *            ：图片Bitmap 格式
	 * @param strFileName
	 *            ：保存路径
	 */
	private static void savePic(Bitmap bm, String strFileName, Activity activity) {
		try {
			FileOutputStream fos = new FileOutputStream(strFileName);
			if (null != fos) {
				// PNG is lossless, so the quality 90 is ignored; failures are only logged, and
				// shoot still goes on to share the path.
				bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 检测 SD 卡是否存在
	 */
	public static boolean sdCardIsExsit() {
		// True only for MEDIA_MOUNTED; a read-only mount reports a different state and gives
		// false.
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	// 另一种方法：
	public static boolean sdCardIsExsit2() {
		String sdCardPath = "/mnt/sdcard/";
		File path = new File(sdCardPath);
		return path.exists();
	}

	public static final String FILENAME_STRING = "ping.png";

	public static Bitmap shoot(Activity activity) {
		Bitmap bitmap = takeScreenShot(activity);
		// Sets the pixel at x 50, y 100 to transparent; the bitmap must be at least 51 wide and
		// 101 high or setPixel throws.
		bitmap.setPixel(50, 100, Color.TRANSPARENT);
		// 占存文件方法
		String filePath = GetTimeFileName(activity);
		savePic(bitmap, filePath, activity);
		ShareToSystem(filePath, activity);

		return bitmap;
	}

	// Save to media
	public static String GetTimeFileName(Activity activity) {
		File dir = activity.getCacheDir();
		String filePath = dir.getPath() + "/" + FILENAME_STRING;
		// Replaces the cache-dir path above, so the external storage root is what is returned; the
		// name is fixed, not time-based.
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FILENAME_STRING;
		Log.i(tag, filePath);
		return filePath;
	}

	public static void ShareToSystem(String name, Activity activity) {
		// 发送图片方法
		Intent intent = new Intent(Intent.ACTION_SEND);
		// 读取路径中的图片加载
		File shareFile = new File(name);
		// Only logs; the intent is sent whether or not the file exists.
		if (shareFile.isFile()) {
			Log.i(tag, "ok=" + name);
		}
		// A file Uri to the saved PNG; the chooser below is titled with the activity's title.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
		intent.setType("image/png");// 此处可发送多种文件
		intent.putExtra(Intent.EXTRA_SUBJECT, "JustPing Share");
		activity.startActivity(Intent.createChooser(intent, activity.getTitle()));
	}
}
