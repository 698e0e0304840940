package com.zendeza.android.taskmanager;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * A ps-style table of the running processes (pid, name, memory in kB), taken once at construction.
 */
public class ProcessInfo {

	public static class PsRow {
		public int pid;
		public String name;
		/** Memory (total PSS) in kB. */
		public long mem;

		public long getMem() {
			return mem;
		}
	}

	private final List<PsRow> rows = new ArrayList<PsRow>();

	public ProcessInfo(ActivityManager am) {
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
		if (procs == null || procs.isEmpty()) {
			return;
		}
		int[] pids = new int[procs.size()];
		for (int i = 0; i < pids.length; i++) {
			pids[i] = procs.get(i).pid;
		}
		Debug.MemoryInfo[] mems = am.getProcessMemoryInfo(pids);
		for (int i = 0; i < pids.length; i++) {
			PsRow row = new PsRow();
			row.pid = pids[i];
			row.name = procs.get(i).processName;
			if (mems != null && i < mems.length && mems[i] != null) {
				row.mem = mems[i].getTotalPss();
			}
			rows.add(row);
		}
	}

	/** The row of this pid, or null. */
	public PsRow getPsRow(int pid) {
		for (PsRow row : rows) {
			if (row.pid == pid) {
				return row;
			}
		}
		return null;
	}
}
