package com.zendeza.android.onekeyclean.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Runs a plain (not root) shell command. */
public class RunScript {

	/** Returns the command's stdout lines joined with "\n", or null when it cannot run or fails. */
	public static String runIt(String cmd) {
		try {
			Process proc = Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd });
			proc.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
			reader.close();
			if (proc.waitFor() != 0) {
				return null;
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
