package garrilor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads mqs.ini and gives a queue manager for each of its QueueManager stanzas, in file order.
 */
public class MqIniFile {

	private List<QM> queueManagers = new ArrayList<QM>();

	public MqIniFile(String path, Logger logger) throws IOException {
		List<Map<String, String>> stanzas = new ArrayList<Map<String, String>>();
		Map<String, String> stanza = null;
		String line;

		logger.log("MqIniFile", "Reading " + path);
		// EBCDIC on i5/OS, as in QmIniFile.
		String charset = Registry.OS_NAME.equals("OS/400") ? "Cp037" : Charset.defaultCharset().name();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), charset));
		while ((line = br.readLine()) != null) {
			line = line.trim();
			int equals = line.indexOf('=');
			if (line.equals("") || line.startsWith("#")) {
				continue;
			} else if (equals < 0) {
				// A stanza heading. Only the attributes of QueueManager stanzas are kept.
				stanza = null;
				if (line.equalsIgnoreCase("QueueManager:")) {
					stanza = new HashMap<String, String>();
					stanzas.add(stanza);
				}
			} else if (stanza != null) {
				stanza.put(line.substring(0, equals), line.substring(equals + 1));
			}
		}
		br.close();

		for (Map<String, String> attributes : stanzas) {
			queueManagers.add(new QM(attributes, logger));
		}
	}

	public List<QM> getQueueManagers() {
		return queueManagers;
	}
}
