/*
 * One queue manager, built from a map of stanza or registry attributes. Its data path is either
 * taken as given or derived, and its log directory is read at once from the qm.ini in that path.
 */
package garrilor;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A queue manager, from the attributes of its QueueManager stanza in mqs.ini or its registry key.
 */
public class QM {

	private String name;
	private String dataPath;
	private String logpath = "";
	private String installationName;
	private String mangledName;

	public QM(Map<String, String> attributes, Logger logger) {
		name = attributes.get("Name");
		mangledName = attributes.get("Directory");
		installationName = attributes.get("InstallationName");
		dataPath = attributes.get("DataPath");
		if (dataPath == null) {
			// With Prefix /var/mqm and Directory QM!B this gives /var/mqm/qmgrs/QM!B.
			dataPath = attributes.get("Prefix") + File.separator + "qmgrs" + File.separator + mangledName;
		}
		try {
			logpath = QmIniFile.getLogDirectory(dataPath + File.separator + "qm.ini", logger);
		} catch (IOException e) {
			logger.log("QM", "Cannot read the qm.ini of " + name + ": " + e);
		}
	}

	public String getName() {
		return name;
	}

	public String getDataPath() {
		return dataPath;
	}

	public String getLogpath() {
		return logpath;
	}

	public String getInstallationName() {
		return installationName;
	}

	public String getMangledName() {
		return mangledName;
	}
}
