/*
 * Gathers device memory, CPU load and CPU hardware details and pushes each one to a ValueReceiver
 * as a key, value and CollectorStatus. collectResourceValues reads memory from ActivityManager and
 * CPU load by running top once. collectCPUValues reads the os.arch property, the max-frequency and
 * possible-cores files under /sys, and the lines of /proc/cpuinfo. Each cpuinfo field is turned
 * into text by an Extractor handed to the parent's updateValues, and extractors return null when
 * they cannot parse a field. Nothing is kept between calls, so every call reads fresh from the
 * system.
 */
package ec.europa.eu.smartmonitor.common.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class SystemInfoHelper extends BasicCollectorHelper {

	/**
	 * Keys for the load and memory values sent by collectResourceValues.
	 */
	public final static String ENV_RESOURCES_CPU_USER = "res_cpu_user";
	public final static String ENV_RESOURCES_CPU_SYSTEM = "res_cpu_system";

	public final static String ENV_RESOURCES_MEMORY_AVAILABLE = "res_memory_available";
	public final static String ENV_RESOURCES_MEMORY_TOTAL = "res_memory_total";

	/**
	 * Keys for the values sent by collectCPUValues; CPUINFO_INFO_ENDED marks that no more CPU
	 * values follow.
	 */
	public final static String CPUINFO_INSTRUCTION_SET = "cpu_instruction_set";
	public final static String CPUINFO_FREQ = "cpu_operational_freq";
	public final static String CPUINFO_CPU_NAME = "cpu_name";
	public final static String CPUINFO_BOGOMIPS = "cpu_bogomips";
	public final static String CPUINFO_FEATURES = "cpu_features";
	public final static String CPUINFO_MANUFACTURER = "cpu_manufacturer";
	public final static String CPUINFO_ARCHITECTURE = "cpu_architecture";
	public final static String CPUINFO_VARIANT = "cpu_variant";
	public final static String CPUINFO_REVISION = "cpu_hardware_revision";
	public final static String CPUINFO_CORES = "cpu_cores";
	public final static String CPUINFO_HARDWARE = "cpu_hardware";
	public final static String CPUINFO_CPU_REVISION = "cpu_revision";
	public final static String CPUINFO_INFO_ENDED = "cpu_info_ended";
	public final static String CPUINFO_SERIAL = "cpu_serial";

	private static final String CPU_INFO_FILE = "/proc/cpuinfo";
	private static final String CPU_CORE_FILE = "/sys/devices/system/cpu/possible";
	private static final String CPU_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

	private static final String CPUCOLLECTOR_TAG = "CollectorCPU";

	private static final String OS_ARCH = "os.arch";

	/**
	 * Prefixes that pick which cpuinfo line feeds which key; matching uses startsWith, so a line
	 * must begin exactly with one of these strings.
	 */
	private static final String CPUFIND_CPU_NAME = "Processor";
	private static final String CPUFIND_BOGOMIPS = "BogoMIPS";
	private static final String CPUFIND_FEATURES = "Features";
	private static final String CPUFIND_ARCHITECTURE = "CPU Architecture";
	private static final String CPUFIND_VARIANT = "CPU variant";
	private static final String CPUFIND_REVISION = "Revision";
	private static final String CPUFIND_HARDWARE = "Hardware";
	private static final String CPUFIND_CPU_REVISION = "CPU revision";
	private static final String CPUFIND_SERIAL = "Serial #";

	/**
	 * Skips memory when context is null but still tries the CPU load. A memory value reports
	 * Failure only if its first receiver call throws. CPU load never reports Failure, only
	 * CorrectValue or UnavailableValue.
	 */
	public static void collectResourceValues(Context context,
			ValueReceiver receiver) {
		if (context != null) {
			ActivityManager.MemoryInfo mi = checkAvailableMemory(context);
			if (mi != null) {
				try {
					receiver.receiveValue(ENV_RESOURCES_MEMORY_AVAILABLE,
							mi.availMem, CollectorStatus.CorrectValue);
				} catch (Exception e) {
					receiver.receiveValue(ENV_RESOURCES_MEMORY_AVAILABLE,
							null, CollectorStatus.Failure);
				}
				// totalMem exists only from API level 17, so older devices get UnavailableValue
				// for the total instead of a read.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					try {
						receiver.receiveValue(ENV_RESOURCES_MEMORY_TOTAL,
								mi.totalMem, CollectorStatus.CorrectValue);
					} catch (Exception e) {
						receiver.receiveValue(ENV_RESOURCES_MEMORY_TOTAL,
								null, CollectorStatus.Failure);
					}
				} else {
					receiver.receiveValue(ENV_RESOURCES_MEMORY_TOTAL, null,
							CollectorStatus.UnavailableValue);
				}
			}
		}

		// A null result, meaning no User line in the top output, and any exception both map to
		// UnavailableValue for both keys.
		try {
			// Get data for CPU
			cpuInfo cpuInfo = getDataForCPU();
			if (cpuInfo != null) {
				receiver.receiveValue(ENV_RESOURCES_CPU_USER,
						cpuInfo.userCPUPerc, CollectorStatus.CorrectValue);
				receiver.receiveValue(ENV_RESOURCES_CPU_SYSTEM,
						cpuInfo.systemCPUPerc, CollectorStatus.CorrectValue);
			} else {
				receiver.receiveValue(ENV_RESOURCES_CPU_USER, null,
						CollectorStatus.UnavailableValue);
				receiver.receiveValue(ENV_RESOURCES_CPU_SYSTEM, null,
						CollectorStatus.UnavailableValue);
			}
		} catch (Exception e) {
			receiver.receiveValue(ENV_RESOURCES_CPU_USER, null,
					CollectorStatus.UnavailableValue);
			receiver.receiveValue(ENV_RESOURCES_CPU_SYSTEM, null,
					CollectorStatus.UnavailableValue);
		}

	}

	/**
	 * Sends values in a fixed order: instruction set, frequency, then one updateValues call per
	 * matching cpuinfo line, then core count, then the end marker. Lines that repeat, such as one
	 * Processor line per core, call updateValues again with the same key.
	 */
	public static void collectCPUValues(ValueReceiver receiver) {
		// Read data from system
		String line = System.getProperty(OS_ARCH);
		updateValues(CPUINFO_INSTRUCTION_SET, line, new Extractor() {
			
			@Override
			public String extract(String line) {
				String instructionSet = null;
				try {
					if (line != null && line.length() > 0
							&& !"OS_ARCH".equals(line))
						instructionSet = line;
				} catch (Exception e) {
					Log.e(CPUCOLLECTOR_TAG, "Could not set Instruction Set", e);
				}
				return instructionSet;
			}
		}, receiver);
		// Passes null as the line because this extractor ignores its input and reads the frequency
		// file itself. A result that is not a parseable number, or is empty, becomes null.
		updateValues(CPUINFO_FREQ, null, new Extractor() {
			
			@Override
			public String extract(String noMatter) {
				String maxCpuFrequency = null;
				try {
					maxCpuFrequency = getCpuFrequency();
				} catch (Exception e) {
					Log.e(CPUCOLLECTOR_TAG, "Could not set CPU Frequency!", e);
				}
				try {
					Double.parseDouble(maxCpuFrequency);
				} catch (Exception e) {
					maxCpuFrequency = null;
				}
				if (maxCpuFrequency != null && maxCpuFrequency.length() <= 0)
					maxCpuFrequency = null;
				return maxCpuFrequency;
			}
		}, receiver);
		// Read from /proc/cpuinfo

		BufferedReader fileReader = null;
		try {
			fileReader = new BufferedReader(new FileReader(CPU_INFO_FILE));

            // Reuses line from the os.arch read; from here it holds each cpuinfo line in turn.
            while ((line = fileReader.readLine()) != null) {
            	if (line.startsWith(CPUFIND_CPU_NAME)) {
            		updateValues(CPUINFO_CPU_NAME, line, new defaultExtractor(), receiver);
            	} else if (line.startsWith(CPUFIND_BOGOMIPS)) {
            		updateValues(CPUINFO_BOGOMIPS, line, new Extractor() {
						
						@Override
						public String extract(String line) {
							String bogoMIPS = null;
							try {
								String sValue = extractValue(line, ":");
								// Round-trips through Double so the sent text is normalised, e.g.
								// 38.40 becomes 38.4, and non-numeric text yields null.
								Double result = Double.valueOf(sValue);
								bogoMIPS = String.valueOf(result);
							} catch (Exception e) {
								//nothing to do here
							}
							return bogoMIPS;
						}
					}, receiver);
				} else if (line.startsWith(CPUFIND_FEATURES)) {
            		updateValues(CPUINFO_FEATURES, line, new Extractor() {
						
						@Override
						public String extract(String line) {
							String features = null;
							try {
								features = extractValue(line, ":");
							} catch (Exception e) {
								//nothing to do here
							}
							return features;
						}
					}, receiver);
				} else if (line.startsWith("CPU implementer")) {
					updateValues(CPUINFO_MANUFACTURER, line, new Extractor() {
						
						@Override
						public String extract(String line) {
							String manufacturer = null;
							try {
								// The implementer value is treated as hexadecimal text and mapped
								// to a name by checkManifacturer. Codes not in that table come
								// back as the hex text itself.
								String hex = extractValue(line, ": \tx");
								if (hex != null)
									manufacturer = checkManifacturer(hex);
							} catch (Exception e) {
								Log.e(CPUCOLLECTOR_TAG, "Error parsing manifacturer", e);
							}
							return manufacturer;
						}
					}, receiver);
				} else if (line.startsWith(CPUFIND_ARCHITECTURE)) {
					updateValues(CPUINFO_ARCHITECTURE, line, new Extractor() {
						
						@Override
						public String extract(String line) {
							String sVal = null;
							try {
								Integer iVal = Integer.valueOf(extractValue(line, ":"));
								sVal = String.valueOf(iVal);
							} catch (Exception e) {
								Log.e(CPUCOLLECTOR_TAG, "Error parsing CPU architecture", e);
							}
							return sVal;
						}
					}, receiver);
				} else if (line.startsWith(CPUFIND_VARIANT)) {
					updateValues(CPUINFO_VARIANT, line, new Extractor() {
						
						@Override
						public String extract(String line) {
							String sVal = null;
							try {
								Integer iVal = Integer.parseInt(extractValue(line, ": \tx"), 10);
								sVal = String.valueOf(iVal);
							} catch (Exception e) {
								Log.e(CPUCOLLECTOR_TAG, "Error parsing CPU variant", e);
							}
							return sVal;
						}
					}, receiver);
				} else if (line.startsWith(CPUFIND_REVISION)) {
					updateValues(CPUINFO_REVISION, line, new Extractor() {
						
						@Override
						public String extract(String line) {
							String sVal = null;
							try {
								Integer iVal = Integer.parseInt(extractValue(line, ":"));
								sVal = String.valueOf(iVal);
							} catch (Exception e) {
								Log.e(CPUCOLLECTOR_TAG, "Error parsing CPU Revision", e);
							}
							return sVal;
						}
					}, receiver);
				} else if (line.startsWith(CPUFIND_HARDWARE)) {
					updateValues(CPUINFO_HARDWARE, line, new defaultExtractor(), receiver);
				} else if (line.startsWith(CPUFIND_CPU_REVISION)) {
					updateValues(CPUINFO_CPU_REVISION, line, new defaultExtractor(), receiver);
				} else if (line.startsWith(CPUFIND_SERIAL)) {
					updateValues(CPUINFO_SERIAL, line, new defaultExtractor(), receiver);
				}
            }
            // Runs only after the whole file was read, so if opening or reading cpuinfo throws, no
            // core count is sent at all. A count of 0 means the file could not be read or parsed
            // and is sent as UnavailableValue.
            int cores = parseCpuCores();
            if (cores > 0)
            	receiver.receiveValue(CPUINFO_CORES, cores, CollectorStatus.CorrectValue);
            else
            	receiver.receiveValue(CPUINFO_CORES, cores, CollectorStatus.UnavailableValue);
		} catch (IOException e) {
			Log.e(CPUCOLLECTOR_TAG, "Could not open " + CPU_INFO_FILE, e);
		} finally {
			// Placed in finally so the end marker is sent even when cpuinfo cannot be opened,
			// letting the receiver know the CPU values are complete.
			receiver.receiveValue(CPUINFO_INFO_ENDED, null, CollectorStatus.UnavailableValue);
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					// nothing to do here
				}
			}
		}
	}

	/**
	 * Joins every line of the file, then treats the text as kHz: 1800000 becomes 1800.0 MHz. An
	 * unreadable or empty file leaves the buffer empty, Double.valueOf throws, and null is
	 * returned.
	 */
	private static String getCpuFrequency() {

		StringBuilder buff = new StringBuilder();
		BufferedReader fileReader = null;
		try {
			fileReader = new BufferedReader(new FileReader(CPU_FREQ_FILE));

            String line;

            while ((line = fileReader.readLine()) != null) {
            	buff.append(line);
			}
		} catch (IOException e) {
			// Could not read CPU max frequency
		} finally {
			if (fileReader != null ){
				try {
					fileReader.close();
				} catch (IOException e) {
					// nothing to do here
				}
			}
		}
		String maxFreq = null;
		try{
			Double maxFreqKHz = Double.valueOf(buff.toString());
            maxFreq = String.valueOf(maxFreqKHz / 1000); //converted to MHz
		}catch(Exception e){
			//nothing to do here
		}
		return maxFreq;
	}
	
	/**
	 * Parses the text as base 16 and returns a fixed name for six known codes. Any other code
	 * returns the input unchanged, and null or empty input returns null. Text that is not hex
	 * throws NumberFormatException, which the caller catches and logs.
	 */
	private static String checkManifacturer(String iVal){
		if (iVal!= null && iVal.length()>0){
			int intValue = Integer.parseInt (iVal, 16);
			switch(intValue){
				case 0x41: return "ARM Limited";
				case 0x51: return "QUALCOMM Inc.";
				case 0x56: return "Marvell Semiconductor Inc.";
				case 0x4D: return "Motorola, Freescale Semiconductor Inc.";
				case 0x44: return "Digital Equipment Corporation";
				case 0x69: return "Intel Corporation";
				default: return iVal;
			}
		}
		return null;
	}

	/**
	 * Reads only the first line of the possible-CPUs file. A single number such as 0 counts as one
	 * core. Unreadable, empty or non-numeric input leaves the result at 0.
	 */
	private static int parseCpuCores() {
		BufferedReader fileReader = null;
		int cores = 0;
		try {
			fileReader = new BufferedReader(new FileReader(CPU_CORE_FILE));

            String line;
            if ((line = fileReader.readLine()) != null && line.length() > 0 ) {
            	if (line.indexOf("-") != -1) {
                	StringTokenizer sTok = new StringTokenizer(line, "-", false);
                	int first = -1;
                	while (sTok.hasMoreTokens()) {
                		try {
                			// A range counts both its ends and all between, e.g. 0-3 gives 4.
                			int cpu = Integer.parseInt(sTok.nextToken());
                			// first keeps the first parsed index, so each later token gives the
                			// span counted from it.
                			if (first == -1) first = cpu;
                			cores = cpu - first + 1;
                		} catch (NumberFormatException e) {
                			Log.e(CPUCOLLECTOR_TAG, "Could not parse substring!");
                		}
					}
                } else {
                	try {
            			Integer.parseInt(line);
            			cores = 1;
            		} catch (NumberFormatException e) {
            			Log.e(CPUCOLLECTOR_TAG, "Could not parse number!");
            		}
                }
			}
		} catch (IOException e) {
			Log.e(CPUCOLLECTOR_TAG, "Could not open " + CPU_CORE_FILE, e);
		} finally {
			if (fileReader != null ){
				try {
					fileReader.close();
				} catch (IOException e) {
					// nothing to do here
				}
			}
		}

		return cores;
	}

	/**
	 * Holds the two integer percentages parsed from one line of top output.
	 */
	private static class cpuInfo {
		public int userCPUPerc;
		public int systemCPUPerc;
	}

	/**
	 * Runs top for a single iteration and scans its output until the first line containing User.
	 * The user figure is the integer between "User " and the first %. The system figure is looked
	 * up in the same line with its first 8 characters dropped. Any parse or process error is
	 * caught and gives null, as does output without a User line.
	 */
	private static cpuInfo getDataForCPU() {
		try {
			// Get data for CPU
			Process p = Runtime.getRuntime().exec("top -m 15 -d 1 -n 1");

			cpuInfo info = new cpuInfo();

			boolean found = false;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String line = reader.readLine();
			int i = 0;
			while (line != null && !found) {
				Log.e("Output " + i, line);
				if (line.contains("User")) {
					int start = line.indexOf("User ");
					int end = line.indexOf("%");
					String userCPUString = line.substring(start + 5, end);
					info.userCPUPerc = Integer.parseInt(userCPUString);

					start = line.substring(8, line.length()).indexOf("System ");
					end = line.substring(8, line.length()).indexOf("%");
					String systemCPUString = line.substring(8, line.length())
							.substring(start + 7, end);
					info.systemCPUPerc = Integer.parseInt(systemCPUString);

					found = true;
				}
				line = reader.readLine();
				i++;

			}
			// Waits for top to exit before returning, even when reading stopped early at the found
			// line.
			p.waitFor();
			return found ? info : null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null for a null context; otherwise fills a new MemoryInfo from the ActivityManager.
	 */
	private static ActivityManager.MemoryInfo checkAvailableMemory(Context context) {
		ActivityManager.MemoryInfo mi = null;

		if (context != null) {
			mi = new ActivityManager.MemoryInfo();
			ActivityManager actManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			actManager.getMemoryInfo(mi);
		}

		return mi;
	}

}
