/*
 * Accepts log beans from any thread into a queue; one background thread, created with the instance
 * on the first send, takes them in order, formats each into a key string and counts it through
 * LogOperationHandler.
 */
package com.inter.firesdklib.log;

import android.os.Process;

import com.inter.firesdklib.common.SdkConfig;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 日志统计启动类
 */
public class StatService {

	private static StatService mInstance;

	/**
	 * Static, so beans can be queued even while the instance is being created.
	 */
	private static volatile LinkedBlockingQueue<LogBean> mLogStore = new LinkedBlockingQueue<LogBean>();
	private LogSender sender;

	private StatService() {
		sender = new LogSender(mLogStore);
		sender.start();
	}

	/**
	 * 将日志加入发送队列
	 */
	public static void send(LogBean bean) {
		// Double-checked creation builds the instance and starts its sender on the first send.
		if (mInstance == null) {
			synchronized (StatService.class) {
				if (mInstance == null) {
					mInstance = new StatService();
				}
			}
		}

		mLogStore.add(bean);
	}

	/**
	 * 格式化日志传输内容
	 */
	private static String formatStatLog(LogBean bean) {
		// Fields are joined with backticks and null ones are left out: type sdk2, gp x and action
		// open give "sdk2gp=x`action=open".
		StringBuilder sb = new StringBuilder();

		sb.append(bean.type.getValue());

		sb.append("gp=");
		sb.append(bean.gp);

		if (bean.action != null) {
			sb.append("`");
			sb.append("action=");
			sb.append(bean.action);
		}

		if (bean.a1 != null) {
			sb.append("`");
			sb.append("a1=");
			sb.append(bean.a1);
		}

		if (bean.a2 != null) {
			sb.append("`");
			sb.append("a2=");
			sb.append(bean.a2);
		}

		if (bean.a3 != null) {
			sb.append("`");
			sb.append("a3=");
			sb.append(bean.a3);
		}

		return sb.toString();
	}

	/**
	 * 从队列取出日志并交给 LogOperationHandler 统计
	 */
	static class LogSender extends Thread {
		LinkedBlockingQueue<LogBean> logStore;

		public LogSender(LinkedBlockingQueue<LogBean> logStore) {
			super();
			setName("LogSenderThread");
			this.logStore = logStore;
		}

		@Override
		public void run() {
			// Runs at background priority so queue handling does not compete with the app's
			// foreground work.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			LogBean logBean = null;
			while (true) {
				try {
					logBean = logStore.take();

					// The handler is created on first use with the app context saved in SdkConfig.
					LogOperationHandler.getInstance(SdkConfig.mAppCtx)
							.addStat(formatStatLog(logBean));

				} catch (InterruptedException e) {
					// Errors are printed and the loop goes on to the next bean.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
