package com.zendeza.android.onekeyclean.tools;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Root shell: runs scripts through the su command (system property su.command, default "su").
 */
public class Api {

	/**
	 * Runs the "\n"-separated script in one root shell, which is ended with "exit". Stdout and
	 * stderr are appended to res. Returns the shell's exit code, 0 meaning success.
	 */
	public static int runScriptAsRoot(Context ctx, String script, StringBuilder res)
			throws IOException {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("su.command", "su"));
		pb.redirectErrorStream(true);
		Process proc = pb.start();
		Writer out = new OutputStreamWriter(proc.getOutputStream(), "UTF-8");
		try {
			out.write(script);
			out.write("\nexit\n");
			out.flush();
			out.close();
		} catch (IOException e) {
			// the shell may already have ended (root refused); its output is still read
		}
		InputStream in = proc.getInputStream();
		byte[] buf = new byte[4096];
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		in.close();
		if (res != null) {
			res.append(bytes.toString("UTF-8"));
		}
		try {
			return proc.waitFor();
		} catch (InterruptedException e) {
			proc.destroy();
			throw new IOException(e);
		}
	}

	/** Probes root with an empty script; with showErrors a refusal is shown as a toast. */
	public static boolean hasRootAccess(Context ctx, boolean showErrors) {
		StringBuilder res = new StringBuilder();
		int code;
		try {
			code = runScriptAsRoot(ctx, "", res);
		} catch (IOException e) {
			res.append(e.getMessage());
			code = -1;
		}
		if (code != 0 && showErrors) {
			Toast.makeText(ctx, "Root: " + res.toString().trim(), Toast.LENGTH_LONG).show();
		}
		return code == 0;
	}

	/** Removes the app's firewall chain from iptables through root. */
	public static boolean purgeIptables(Context ctx, boolean showErrors) {
		String chain = "zendeza";
		String script = "iptables -D OUTPUT -j " + chain + "\n"
				+ "iptables -F " + chain + "\n"
				+ "iptables -X " + chain + "\n";
		StringBuilder res = new StringBuilder();
		int code;
		try {
			code = runScriptAsRoot(ctx, script, res);
		} catch (IOException e) {
			res.append(e.getMessage());
			code = -1;
		}
		if (code != 0 && showErrors) {
			Toast.makeText(ctx, "iptables: " + res.toString().trim(), Toast.LENGTH_LONG).show();
		}
		return code == 0;
	}
}
