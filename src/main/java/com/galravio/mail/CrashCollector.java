/*
 * Becomes the process-wide handler for uncaught exceptions once init is called. On a crash it
 * writes a report file, starts SendMail on a separate thread and waits up to SEND_WAIT for it. It
 * then passes the same thread and exception to the handler that was in place before. A failure
 * while saving or sending is only logged, so the earlier handler is still reached.
 */
package com.galravio.mail;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galravio.tools.DateManager;
import com.galravio.tools.LogSwitch;
import com.galravio.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 功能描述：崩溃收集。作为默认的未捕获异常处理器，把设备信息和异常堆栈写到
 * <SD卡>/<包名>/crash/crash-yyyyMMddHHmmss-SSS.log，交给 SendMail 发送邮件，
 * 然后把异常交还给原来的处理器。
 */
public class CrashCollector implements UncaughtExceptionHandler {

	private final String TAG = "CrashCollector";

	/** 等待邮件发送的最长时间，之后交给原处理器（进程随之结束） **/
	private static final long SEND_WAIT = 20 * 1000;

	/**
	 * Created eagerly, so getInstance always returns the same object.
	 */
	private static CrashCollector instance = new CrashCollector();

	private Context context;
	private UncaughtExceptionHandler defaultHandler;

	private CrashCollector() {
	}

	public static CrashCollector getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// 避免重复 init 时把自己当成原处理器
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// If writing the file throws, the catch below skips the mail and control goes straight
			// to the earlier handler.
			saveCrashFile(ex);
			// 发送邮件是网络操作，放到子线程，等它结束或超时
			Thread sender = new Thread(new Runnable() {
				@Override
				public void run() {
					new SendMail(context).send();
				}
			});
			sender.start();
			// join returns after at most 20 s even if sending hangs; the sender thread is not
			// stopped here.
			sender.join(SEND_WAIT);
		} catch (Throwable e) {
			LogSwitch.e(TAG, "uncaughtException", "处理崩溃时出错", e);
		}
		// Reached after errors too; with no earlier handler the method simply returns.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 功能描述：把设备信息和堆栈写入 crash 文件夹，SD卡不可用时不写
	 */
	private void saveCrashFile(Throwable ex) throws Exception {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		File folder = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/" + context.getPackageName() + "/crash/");
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return;
		}
		Tools tools = new Tools(context);
		StringBuilder sb = new StringBuilder();
		sb.append("软件名称:").append(tools.getSoftName()).append("\n");
		sb.append("软件包名:").append(tools.getSoftPackage()).append("\n");
		sb.append("软件版本:").append(tools.getSoftVersion()).append("\n");
		sb.append("崩溃日期:").append(new DateManager().getNormalDateAndTime()).append("\n");
		// Every static field of Build, private ones included through setAccessible, is written as
		// name=value. A field that cannot be read is logged and skipped.
		for (Field field : Build.class.getDeclaredFields()) {
			try {
				field.setAccessible(true);
				sb.append(field.getName()).append("=").append(field.get(null)).append("\n");
			} catch (Exception e) {
				LogSwitch.e(TAG, "saveCrashFile", "收集设备信息时出错", e);
			}
		}
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.close();
		sb.append("\n").append(writer.toString());

		// Millisecond precision keeps two crashes within one second from sharing a file name.
		String time = new SimpleDateFormat("yyyyMMddHHmmss-SSS", Locale.US).format(new Date());
		File file = new File(folder, "crash-" + time + ".log");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(sb.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
