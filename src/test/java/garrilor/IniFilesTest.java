/*
 * Writes small qm.ini and mqs.ini texts into a temporary folder, passes them to the two readers,
 * and checks which lines count.
 */
package garrilor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the qm.ini and mqs.ini readers.
 */
public class IniFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Logger logger = Logger.getInstanceOf();

	@Test
	public void logPathIsTakenOnlyFromTheLogStanza() throws Exception {
		// Not OS/400, so MqIniFile reads with the default charset instead of Cp037.
		Registry.OS_NAME = "Linux";
		File ini = tmp.newFile();
		// A line that is not key=value ends the Log: stanza.
		Files.writeString(ini.toPath(), "Service:\n   LogPath=/service\nLog:\n   LogPrimaryFiles=3\nTCP:\n   LogPath=/tcp\n");
		assertEquals("", QmIniFile.getLogDirectory(ini.getPath(), logger));
		// The heading matches in any case, blank and # lines are skipped, and the first LogPath of
		// the stanza wins.
		Files.writeString(ini.toPath(), "log:\n\n   # LogPath=/comment\n   LogPath=/first\n   LogPath=/second\n");
		assertEquals("/first", QmIniFile.getLogDirectory(ini.getPath(), logger));
	}

	@Test
	public void queueManagersComeFromQueueManagerStanzasInFileOrder() throws Exception {
		Registry.OS_NAME = "Linux";
		String dir = tmp.getRoot().getPath();
		File mqs = tmp.newFile("mqs.ini");
		// Neither the AllQueueManagers Name nor the commented heading may yield a queue manager,
		// which leaves two in file order.
		Files.writeString(mqs.toPath(), "AllQueueManagers:\n   Name=NOTQM\nQueueManager:\n   Name=QM.B\n   Prefix=" + dir
				+ "\n   Directory=QM!B\n# QueueManager:\n\nQueueManager:\n   Name=QMA\n   Directory=QMA\n   DataPath=" + dir
				+ "/elsewhere\n");
		new File(dir, "qmgrs/QM!B").mkdirs();
		Files.writeString(new File(dir, "qmgrs/QM!B/qm.ini").toPath(), "Log:\n   LogPath=/logs/QM!B/\n");

		List<QM> qms = new MqIniFile(mqs.getPath(), logger).getQueueManagers();
		assertEquals(2, qms.size());
		assertEquals("QM.B", qms.get(0).getName());
		// QM.B has no DataPath, so Prefix/qmgrs/Directory is used, and its qm.ini is found there.
		assertEquals(dir + "/qmgrs/QM!B", qms.get(0).getDataPath());
		assertEquals("/logs/QM!B/", qms.get(0).getLogpath());
		assertEquals("QMA", qms.get(1).getName());
		// A given DataPath wins over the derived path.
		assertEquals(dir + "/elsewhere", qms.get(1).getDataPath());
		// No qm.ini to read.
		assertEquals("", qms.get(1).getLogpath());
	}
}
