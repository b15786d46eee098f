package eu.pelviria.praxis.common;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Looks for deadlocked threads and dumps the threads of the process.
 */
public class ThreadMonitor {
	private final ThreadMXBean bean = ManagementFactory.getThreadMXBean();

	/**
	 * @param report receives the deadlocked threads, if any
	 * @return <code>true</code> if some threads are deadlocked
	 */
	public boolean findDeadlock(StringBuffer report) {
		long[] ids = bean.findDeadlockedThreads();
		if (ids == null) {
			return false;
		}
		append(bean.getThreadInfo(ids, true, true), report);
		return true;
	}

	/**
	 * @param report receives the state and stack of every thread
	 */
	public void threadDump(StringBuffer report) {
		append(bean.dumpAllThreads(true, true), report);
	}

	private static void append(ThreadInfo[] infos, StringBuffer report) {
		for (ThreadInfo ti : infos) {
			report.append(ti);
			for (StackTraceElement e : ti.getStackTrace()) {
				report.append("\tat ").append(e).append('\n');
			}
		}
	}
}
