package com.zendeza.android.phoneinfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * CPU facts read from the kernel: the model from /proc/cpuinfo, the number of cores from
 * /sys/devices/system/cpu/cpuN and the highest clock from cpufreq.
 */
public class CpuManager {
	private static final String CPU_INFO = "/proc/cpuinfo";
	private static final String CPU_DIR = "/sys/devices/system/cpu/";
	private static final String MAX_FREQ = CPU_DIR + "cpu0/cpufreq/cpuinfo_max_freq";

	/** [0] is the CPU model, or "未知" when /proc/cpuinfo can't be read. */
	public static String[] getCpuInfo() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(CPU_INFO), 8192);
			try {
				return new String[] { parseCpuModel(reader) };
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return new String[] { "未知" };
		}
	}

	/**
	 * The model from cpuinfo text: the "model name" line (x86) or else the "Processor" line (older
	 * ARM kernels), else the "Hardware" line (the SoC on ARM), else "未知".
	 */
	static String parseCpuModel(BufferedReader reader) throws IOException {
		String processor = null, hardware = null;
		String line;
		while ((line = reader.readLine()) != null) {
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String key = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (value.length() == 0)
				continue;
			if (key.equals("model name"))
				return value;
			if (key.equals("Processor") && processor == null)
				processor = value;
			if (key.equals("Hardware") && hardware == null)
				hardware = value;
		}
		return processor != null ? processor : hardware != null ? hardware : "未知";
	}

	/** Number of cpuN folders; 1 when the folder can't be listed. */
	public static int getNumCores() {
		final Pattern cpuN = Pattern.compile("cpu[0-9]+");
		File[] cpus = new File(CPU_DIR).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return cpuN.matcher(f.getName()).matches();
			}
		});
		return cpus == null || cpus.length == 0 ? 1 : cpus.length;
	}

	/** Highest clock of cpu0 in kHz as digits only, or "" when unknown. */
	public static String getMaxCpuFreq() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(MAX_FREQ));
			try {
				String s = reader.readLine();
				s = s == null ? "" : s.trim();
				return s.matches("[0-9]{1,9}") ? s : "";
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return "";
		}
	}
}
