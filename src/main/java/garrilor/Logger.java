package garrilor;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes progress lines to the log file in the output folder, and those asked for to the console.
 */
public class Logger {

	private static Logger instance = null;

	private PrintWriter logFile = null;
	private boolean verbose = false;

	public static Logger getInstanceOf() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void setLogFile(String path) throws IOException {
		logFile = new PrintWriter(new FileWriter(path), true);
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void log(String msg) {
		log("", msg, false);
	}

	public void log(String msg, boolean console) {
		log("", msg, console);
	}

	public void log(String cls, String msg) {
		log(cls, msg, false);
	}

	// Lines of level 'V' are written only when verbose is on.
	public void log(String cls, String msg, char level) {
		if (level != 'V' || verbose) {
			log(cls, msg, false);
		}
	}

	public void log(String cls, String msg, boolean console) {
		String line = cls.isEmpty() ? msg : cls + ": " + msg;
		// Until a log file is named, only the console lines are shown.
		if (logFile != null) {
			logFile.println(line);
		}
		if (console) {
			System.out.println(line);
		}
	}

	// Answered by commonservices.
	public boolean isMQAppliance() {
		return new CS().isMQAppliance();
	}
}
