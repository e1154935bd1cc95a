package garrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a registry key and its subkeys from the file that "reg EXPORT" wrote of them.
 */
public class WinRegistry {

	// A line "name"="value", with \\ and \" escaped in both.
	private static final Pattern VALUE_LINE = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"=\"((?:[^\"\\\\]|\\\\.)*)\"");

	private String key;
	private Logger logger;
	// Registry key names are not case sensitive.
	private Map<String, Map<String, String>> keys = null;

	public WinRegistry(String file, String key, Logger logger) throws IOException {
		this.key = key;
		this.logger = logger;
		if (!new File(file).exists()) {
			logger.log("WinRegistry", "No export of " + key + " in " + file);
			return;
		}
		keys = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);
		Map<String, String> values = null;
		String line;
		// Windows writes the export in UTF-16 with a byte order mark.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_16));
		while ((line = br.readLine()) != null) {
			Matcher value = VALUE_LINE.matcher(line);
			if (line.startsWith("[") && line.endsWith("]")) {
				values = new HashMap<String, String>();
				keys.put(line.substring(1, line.length() - 1), values);
			} else if (values != null && value.matches()) {
				values.put(unescape(value.group(1)), unescape(value.group(2)));
			}
		}
		br.close();
	}

	private static String unescape(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	public String getWork_path() {
		return keys == null ? null : keys.get(key).get("WorkPath");
	}

	// A queue manager for each subkey of a QueueManager key.
	public List<QM> getQueueManagers() {
		if (keys == null) {
			return null;
		}
		List<QM> queueManagers = new ArrayList<QM>();
		for (Map.Entry<String, Map<String, String>> subkey : keys.entrySet()) {
			if (subkey.getKey().matches("(?i).*\\\\QueueManager\\\\[^\\\\]+")) {
				queueManagers.add(new QM(subkey.getValue(), logger));
			}
		}
		return queueManagers;
	}
}
