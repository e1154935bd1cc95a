package garrilor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command line through the platform's shell in the output folder, and logs its output.
 */
public class CommandProcessor {

	private static final String CLASSNAME = "CommandProcessor";

	private ZipFolder zip;
	private boolean demo;
	private String osName;
	private Logger logger;
	private StringSubstitution substitution;

	public CommandProcessor(ZipFolder zip, boolean demo, String osName, Logger logger, StringSubstitution substitution) {
		this.zip = zip;
		this.demo = demo;
		this.osName = osName;
		this.logger = logger;
		this.substitution = substitution;
	}

	public void run(String cmd, int timeout) throws IOException, InterruptedException {
		if (substitution != null) {
			cmd = substitution.processArgLine(cmd, zip.toString(), zip + ".zip");
		}
		if (demo) {
			logger.log(CLASSNAME, "Demo mode, not running: " + cmd);
			return;
		}
		logger.log(CLASSNAME, "Running: " + cmd);
		ProcessBuilder pb = osName.startsWith("Windows") ? new ProcessBuilder("cmd", "/c", cmd)
				: new ProcessBuilder("sh", "-c", cmd);
		// Output goes to a file, so that a command which never closes it cannot hold up the timeout.
		File output = File.createTempFile("command", ".out");
		Process p = pb.directory(new File(zip.toString())).redirectErrorStream(true).redirectOutput(output).start();
		if (p.waitFor(timeout, TimeUnit.SECONDS)) {
			logger.log(CLASSNAME, "Exit code " + p.exitValue());
		} else {
			// The shell's children are ended too, or they would run on.
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
			logger.log(CLASSNAME, "Ended after the timeout of " + timeout + " seconds: " + cmd);
		}
		logger.log(CLASSNAME, "Output:" + System.lineSeparator() + new String(Files.readAllBytes(output.toPath())));
		output.delete();
	}
}
