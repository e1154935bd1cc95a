/*
 * Reads the command line, names garrilor.log in the output folder, sets verbose logging, then
 * builds a Registry from the folder, the queue manager list and the timeout.
 */
package garrilor;

import java.io.File;

/**
 * The start: finds the installation and its queue managers, and logs them in the output folder.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		CommaSeparatedList qms = null;
		int timeout = 60;
		boolean verbose = false;
		String folder = null;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-qmlist")) {
				// A flag given last with no value after it throws ArrayIndexOutOfBoundsException.
				qms = new CommaSeparatedList(args[++i]);
			} else if (args[i].equals("-timeout")) {
				timeout = Integer.parseInt(args[++i]);
			} else if (args[i].equals("-v")) {
				verbose = true;
			} else {
				// Any other word sets the folder, so the last such word wins.
				folder = args[i];
			}
		}
		if (folder == null) {
			System.out.println("usage: garrilor [-qmlist QM1,QM2] [-timeout SECONDS] [-v] OUTPUT_FOLDER");
			System.exit(1);
		}

		ZipFolder zip = new ZipFolder(folder);
		Logger logger = Logger.getInstanceOf();
		logger.setLogFile(zip + File.separator + "garrilor.log");
		logger.setVerbose(verbose);
		new Registry(zip, false, qms, timeout);
	}
}
