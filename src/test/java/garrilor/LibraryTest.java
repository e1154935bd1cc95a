/*
 * Calls CommandProcessor and StringSubstitution directly in this JVM. They log to test.log in a
 * fresh output folder, which each test reads back.
 */
package garrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library calls that no start makes, in this JVM: running commands and making names safe.
 */
public class LibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ZipFolder zip;
	Logger logger = Logger.getInstanceOf();
	Registry reg;

	@Before
	public void setUp() throws Exception {
		// The canonical path makes the folder name match what pwd prints inside it.
		zip = new ZipFolder(tmp.getRoot().getCanonicalPath() + "/out");
		logger.setLogFile(zip + "/test.log");
		reg = new Registry(zip, false, null, 10);
	}

	String log() throws Exception {
		return Files.readString(new File(zip + "/test.log").toPath());
	}

	@Test
	public void runLogsOutputAndExitCodeWithPlaceholdersFilled() throws Exception {
		new CommandProcessor(zip, false, Registry.OS_NAME, logger, new StringSubstitution(reg))
				.run("pwd; echo WorkDir:: ZIP:: >&2; exit 3", 10);
		String log = log();
		assertTrue(log, log.contains("Exit code 3"));
		assertTrue(log.contains(zip + "\n" + zip + " " + zip + ".zip\n"));
	}

	@Test
	public void commandThatOutlivesItsTimeoutIsEnded() throws Exception {
		long start = System.currentTimeMillis();
		// With a one second timeout, 6 is printed before the sleep and the sleep is ended, so 42
		// never appears and the run returns well inside ten seconds.
		new CommandProcessor(zip, false, Registry.OS_NAME, logger, null).run("echo $((2*3)); sleep 20; echo $((6*7))", 1);
		assertTrue(System.currentTimeMillis() - start < 10000);
		String log = log();
		assertTrue(log, log.contains("Ended after the timeout of 1 seconds"));
		assertTrue(log.contains("Output:\n6\n"));
		assertFalse(log.contains("42"));
	}

	@Test
	public void unsafeCharactersAreReplacedOrEscaped() throws Exception {
		// In output names /, % and & become _; in names they are escaped with a backslash, or with
		// ^ when isWindows answers true.
		assertEquals("QM_1_a_b.c", new StringSubstitution(reg).makeOutputSafe("QM/1%a&b.c"));
		assertEquals("QM\\/1\\%a\\&b.c", new StringSubstitution(reg).makeNameSafe("QM/1%a&b.c"));
		assertEquals("QM^/1^%a^&b.c", new StringSubstitution(new Registry(zip, false, null, 10) {
			public boolean isWindows() {
				return true;
			}
		}).makeNameSafe("QM/1%a&b.c"));
	}
}
