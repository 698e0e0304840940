package com.zendeza.android.onekeyclean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test access to the folder that drives stubs/su (env SU_STUB_DIR, set by surefire). */
public final class SuStub {
	public static final File DIR = new File(System.getenv("SU_STUB_DIR") != null
			? System.getenv("SU_STUB_DIR") : "/tmp/su-stub");

	private SuStub() {
	}

	/** Empties the folder: root granted, no data, no log. */
	public static void reset() {
		delete(DIR);
		DIR.mkdirs();
	}

	public static void refuse() throws IOException {
		new File(DIR, "refuse").createNewFile();
	}

	/** Output of the device file PATH for a script line "cat PATH". */
	public static void data(String path, String content) throws IOException {
		write(new File(DIR, "data/" + path), content);
	}

	/** Output of any script line whose first word is word. */
	public static void cmd(String word, String content) throws IOException {
		write(new File(DIR, "cmd/" + word), content);
	}

	/** Every script su received, in order. */
	public static String log() throws IOException {
		File f = new File(DIR, "scripts.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Number of su runs (Api ends each script with an "exit" line). */
	public static int runs() throws IOException {
		int n = 0;
		for (String line : log().split("\n")) {
			if (line.equals("exit")) n++;
		}
		return n;
	}

	private static void write(File f, String content) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void delete(File f) {
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) delete(k);
		f.delete();
	}
}
