/*
 * Builds installation and data directories in a temporary folder, starts a child JVM with a
 * cleaned environment, and checks the console and garrilor.log. The child runs from a copy of the
 * built jar or from the compiled classes. install and data lay out the files the program looks
 * for, and start runs it and collects both outputs. The product type, platform defaults,
 * commonservices values and registry contents are each steered by files, system properties or
 * environment variables.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program in a child JVM with its own environment, on installations made in a temporary folder.
 */
public class StartTest {

	/**
	 * The built jar must exist under target before these tests run, since install copies it into
	 * each installation.
	 */
	static final String JAR = "com.ibm.mq.tools.ras.jar";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The console and the log of one start. */
	static class Run {
		String console;
		String log;
	}

	/** Starts the program as "Windows 10": JDK 17 takes os.name when it starts its first process, so one runs first. */
	public static class AsWindows {
		public static void main(String[] args) throws Exception {
			new ProcessBuilder("true").start().waitFor();
			// From here on Main reads Windows 10 as the platform name, while processes are still
			// started the way the host starts them.
			System.setProperty("os.name", "Windows 10");
			Main.main(args);
		}
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	// An installation with the jar in <install>/java/lib/, where it finds the installation.
	File install(String name) throws IOException {
		// Canonical, because the asserts compare against the directories the program derives from
		// the jar's location.
		File install = new File(tmp.getRoot().getCanonicalFile(), name);
		new File(install, "java/lib").mkdirs();
		Files.copy(new File("target", JAR).toPath(), new File(install, "java/lib/" + JAR).toPath());
		return install;
	}

	// A data directory whose mqs.ini names the queue managers, each with a qm.ini giving its log path.
	File data(String name, String... qms) throws IOException {
		File data = new File(tmp.getRoot().getCanonicalFile(), name);
		// For data directory d and QM1 this gives a stanza with Name=QM1, Prefix=d and
		// Directory=QM1, so the program derives the data path d/qmgrs/QM1.
		String mqs = "AllQueueManagers:\n   DefaultPrefix=" + data + "\n";
		for (String qm : qms) {
			mqs += "QueueManager:\n   Name=" + qm + "\n   Prefix=" + data + "\n   Directory=" + qm
					+ "\n   InstallationName=Installation1\n";
			// LogPrimaryFiles comes first, so the reader must pass over other Log keys to reach
			// LogPath d/log/QM1/.
			write(new File(data, "qmgrs/" + qm + "/qm.ini"), "Log:\n   LogPrimaryFiles=3\n   LogPath=" + data + "/log/" + qm + "/\n");
		}
		write(new File(data, "mqs.ini"), mqs);
		return data;
	}

	// Runs "java ARGS OUTPUT_FOLDER" with the environment less its MQ and CS_ variables, plus env.
	Run start(Map<String, String> env, String... args) throws Exception {
		File out = tmp.newFolder();
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(args));
		command.add(out.getPath());
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		// Host variables starting with MQ or CS_, MQLIGHT_DATA_PATH among them, could steer which
		// directories are found, so only those in env reach the child.
		pb.environment().keySet().removeIf(name -> name.startsWith("MQ") || name.startsWith("CS_"));
		pb.environment().putAll(env);
		Process p = pb.start();
		Run run = new Run();
		// All output is read before waiting, so a child that fills its pipe cannot block; the
		// stream ends when the child exits.
		run.console = new String(p.getInputStream().readAllBytes());
		assertEquals(run.console, 0, p.waitFor());
		run.log = Files.readString(new File(out, "garrilor.log").toPath());
		return run;
	}

	@Test
	public void startFindsInstallationAndListedQueueManagers() throws Exception {
		File install = install("mqm");
		File data = data("data", "QM1", "QM2");
		Run run = start(Map.of("MQ_DATA_PATH", data.getPath()), "-jar", install + "/java/lib/" + JAR, "-qmlist", "QM1,,QMX");

		// QMX gets a warning and the empty middle entry gets none; QM2 is in mqs.ini but not in
		// the list, so it is not logged.
		assertTrue(run.console.contains("WARNING: A specified Queue Manager was not found: QMX"));
		assertFalse(run.console.contains("not found: \n"));
		// Without commonservices the version is unknown and the exe directory is the
		// installation's bin. The general directory comes from MQ_DATA_PATH, and the light install
		// directory is the installation's parent, the temporary root.
		assertTrue(run.log, run.log.contains("MQ Version = unknown\nMQ Install Directory = " + install
				+ "\nMQ Light Install Directory = " + tmp.getRoot().getCanonicalPath()
				+ "\nMQ Exe Directory = " + install + "/bin\nMQ General Directory = " + data
				+ "\nMQ Product Type = mq\nWLP Directory = " + install + "/web\nWLP Data Directory = " + data
				+ "/web/installations/Installation1\n"));
		assertTrue(run.log.contains("Qm: QM1, DataPath: " + data + "/qmgrs/QM1, LogPath: " + data
				+ "/log/QM1/, Installation: Installation1, MangledName: QM1"));
		assertFalse(run.log.contains("Qm: QM2"));
		// Verbose lines only with -v.
		assertFalse(run.log.contains("Reading as ascii file"));
	}

	@Test
	public void productTypeIsCheckedInOrder() throws Exception {
		File install = install("mqm");
		String jar = install + "/java/lib/" + JAR;
		// Both an rdqmadm and a light swidtag are present, and rdqm is the type logged.
		write(new File(install, "bin/rdqmadm"), "");
		write(new File(tmp.getRoot(), "iso-swid/x_IBM_MQ_Light_y.swidtag"), "");
		assertTrue(start(Map.of(), "-jar", jar).log.contains("MQ Product Type = rdqm\n"));

		// The light edition, without commonservices, looks again for the data and queue managers.
		new File(install, "bin/rdqmadm").delete();
		File data = data("light", "QM3");
		// MQ_OVERRIDE_DATA_PATH gives the light data directory, and -v lets the verbose Reading
		// line into the log.
		Run light = start(Map.of("MQ_OVERRIDE_DATA_PATH", data.getPath()), "-jar", jar, "-v");
		assertTrue(light.log, light.log.contains("MQ Light Version = unknown\n"));
		assertTrue(light.log.contains("MQ General Directory = " + data + "\nMQ Product Type = mqlight\n"));
		assertTrue(light.log.contains("Qm: QM3, DataPath: " + data + "/qmgrs/QM3, LogPath: " + data + "/log/QM3/"));
		assertTrue(light.log.contains("Reading as ascii file"));

		new File(tmp.getRoot(), "iso-swid/x_IBM_MQ_Light_y.swidtag").delete();
		// mqltver marks the light edition only without dspmqinst.
		write(new File(install, "bin/mqltver"), "");
		write(new File(install, "bin/dspmqinst"), "");
		assertTrue(start(Map.of(), "-jar", jar).log.contains("MQ Product Type = mq\n"));
	}

	@Test
	public void defaultsAndOtherPlatforms() throws Exception {
		// Not started from a jar in an installation: the default directories.
		Run run = start(Map.of(), "-cp", "target/classes", "garrilor.Main");
		assertTrue(run.log, run.log.contains("MQ Install Directory = /opt/mqm\n"));
		assertTrue(run.log.contains("MQ Exe Directory = /opt/mqm/bin\nMQ General Directory = /var/mqm\n"));

		// HP NonStop: the data directory lies beside opt/mqm.
		File install = install("a/opt/mqm");
		// os.name is set on the child's command line; for an installation at a/opt/mqm the data
		// directory becomes a/var/mqm.
		run = start(Map.of(), "-Dos.name=NONSTOP_KERNEL", "-jar", install + "/java/lib/" + JAR);
		assertTrue(run.log, run.log.contains("MQ General Directory = " + tmp.getRoot().getCanonicalPath() + "/a/var/mqm\n"));

		// On OS/400 the exe and data directories are fixed and do not follow the installation.
		run = start(Map.of(), "-Dos.name=OS/400", "-jar", install + "/java/lib/" + JAR);
		assertTrue(run.log, run.log.contains("MQ Exe Directory = /QSYS.LIB/QMQM.LIB\nMQ General Directory = /QIBM/UserData/mqm\n"));
	}

	@Test
	public void valuesComeFromCommonservices() throws Exception {
		String root = tmp.getRoot().getCanonicalPath();
		File data = data("data", "QM1");
		// The asserts expect these CS_ values back as the version, directories and product, with
		// the native library loaded from target.
		Map<String, String> env = new HashMap<String, String>(Map.of("CS_INSTALL_DIR", root + "/cs", "CS_EXE_DIR",
				root + "/cs/bin", "CS_DATA_DIR", data.getPath(), "CS_VERSION", "9.4.1.0", "CS_PRODUCT", "mq"));
		Run run = start(env, "-Djava.library.path=target", "-cp", "target/classes", "garrilor.Main");
		assertTrue(run.log, run.log.contains("Using commonservices"));
		// The light install directory logged is root, the parent of CS_INSTALL_DIR.
		assertTrue(run.log.contains("MQ Version = 9.4.1.0\nMQ Install Directory = " + root + "/cs\nMQ Light Install Directory = "
				+ root + "\nMQ Exe Directory = " + root + "/cs/bin\nMQ General Directory = " + data + "\nMQ Product Type = mq\n"));
		assertTrue(run.log.contains("Qm: QM1, DataPath: " + data + "/qmgrs/QM1, LogPath: " + data + "/log/QM1/"));

		env.put("CS_PRODUCT", "mqappliance");
		run = start(env, "-Djava.library.path=target", "-cp", "target/classes", "garrilor.Main");
		assertFalse(run.log.contains("running on"));
		// As mqappliance, no running on line is logged and both WLP directories lie under
		// root/ibm/wlp.
		assertTrue(run.log, run.log.contains("MQ Product Type = mqappliance\nWLP Directory = " + root + "/ibm/wlp\nWLP Data Directory = "
				+ root + "/ibm/wlp/usr\n"));
	}

	@Test
	public void lightEditionWhoseCommonservicesGivesNoDataDirectory() throws Exception {
		File install = install("mqm");
		write(new File(install, "bin/mqltver"), "");
		String light = tmp.getRoot().getCanonicalPath() + "/light";
		// commonservices gives the install and exe directories but no data directory, so CS
		// reports an error. The program then uses MQLIGHT_DATA_PATH plus /mqm as the data
		// directory and puts the WLP data beside it.
		Run run = start(Map.of("CS_INSTALL_DIR", install.getPath(), "CS_EXE_DIR", install + "/bin", "CS_PRODUCT", "mqlight",
				"MQLIGHT_DATA_PATH", light), "-Djava.library.path=target", "-jar", install + "/java/lib/" + JAR);
		assertTrue(run.log, run.log.contains("error from commonservices: commonservices gives no directory for: data"));
		assertTrue(run.log.contains("MQ General Directory = " + light + "/mqm\nMQ Product Type = mqlight\nWLP Directory = "
				+ install + "/wlp\nWLP Data Directory = " + light + "/wlp\n"));
	}

	@Test
	public void windowsTakesDataDirectoryAndQueueManagersFromTheRegistry() throws Exception {
		File install = install("mqm");
		File data = data("data", "QM1", "QM2");
		File reg = new File(tmp.getRoot(), "reg.txt");
		// An export holding only a WorkPath value, which points at the data directory.
		String text = "Windows Registry Editor Version 5.00\n\n[HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ]\n\"WorkPath\"=\"" + data + "\"\n";
		write(reg, text);
		// REG_TEXT names this file, and the stubs directory goes first on PATH, so commands the
		// program runs are looked up there first.
		Map<String, String> env = Map.of("REG_TEXT", reg.getPath(), "PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
		String[] args = { "-cp", install + "/java/lib/" + JAR + ":target/test-classes", AsWindows.class.getName() };

		// Without the older key, the queue managers come from the mqs.ini in the WorkPath.
		Run run = start(env, args);
		assertTrue(run.log, run.log.contains("MQ General Directory = " + data + "\n"));
		assertTrue(run.log.contains("Qm: QM2, DataPath: " + data + "/qmgrs/QM2, LogPath: " + data + "/log/QM2/, Installation: Installation1"));

		for (String qm : new String[] { "QM1", "QM2" }) {
			// Adds a QueueManager subkey for each queue manager; the escaped backslash in
			// InstallationName must come back single, as C:\Inst in the log.
			text += "\n[HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries\\CurrentVersion\\Configuration\\QueueManager\\" + qm + "]\n\"Name\"=\""
					+ qm + "\"\n\"Prefix\"=\"" + data + "\"\n\"Directory\"=\"" + qm + "\"\n\"InstallationName\"=\"C:\\\\Inst\"\n";
		}
		write(reg, text);
		run = start(env, args);
		// With the subkeys present, the export command is logged and the queue managers carry the
		// registry's installation name.
		assertTrue(run.log, run.log.contains("reg EXPORT \"HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries\""));
		assertTrue(run.log.contains("MQ General Directory = " + data + "\n"));
		assertTrue(run.log.contains("Qm: QM1, DataPath: " + data + "/qmgrs/QM1, LogPath: " + data + "/log/QM1/, Installation: C:\\Inst"));
		assertTrue(run.log.contains("Qm: QM2, DataPath: " + data + "/qmgrs/QM2, LogPath: " + data + "/log/QM2/, Installation: C:\\Inst"));
	}
}
