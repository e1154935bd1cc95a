package garrilor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a queue manager configuration file and returns the LogPath value from its Log: stanza.
 */
public class QmIniFile {
	
	public final static String SHORT_COPYRIGHT_STRING =  "(c) Copyright IBM Corporation 2005, 2011";
    public final static String SCCSID = "@(#) MQMBID sn=p905-L180306.TRIAL su=_3yXZJSFQEei3k49OBVxFGg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/QmIniFile.java";
    public final static String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2011. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    public final static String CLASSNAME = "QmIniFile";

	/** 
	 * Obtains the path to the log for a queue manager using a queue manager's own configuration file.
	 * 
	 * @param qmConfig The configuration file that this program will use to find the log directory.
	 * @param logger The logger to write progress messages to.
	 * @return The LogPath specified in the Log section of the configuration file, or an empty string if none was found
	 * @throws IOException thrown if an error occurs reading the file
	 */
	public static String getLogDirectory(String qmConfig, Logger logger) throws IOException {
		BufferedReader br;
		// A non-blank, non-comment line in the Log section that is not of the form key=value ends
		// the section, so a LogPath in any other stanza is never picked up.
		int section = 0; // 0: outside the Log section, 1: inside the Log section
		boolean found = false;
		boolean state_endOfFile = false;
		String current_line;
		String logDirectory = "";
		
		logger.log(CLASSNAME, "Opening file " + qmConfig);
		
		/* Select the correct file reader for the current platform, strings are 
		 * EBCDIC on i5/OS.
		 */
		if (Registry.OS_NAME.equals("OS/400")) {
			logger.log(CLASSNAME, "Reading as ebcdic file",'V');
			// OS/400 files are read as EBCDIC code page 037. Everywhere else the platform default
			// charset is used.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(qmConfig),"Cp037"));			
		} else {
			logger.log(CLASSNAME, "Reading as ascii file",'V');
			br = new BufferedReader(new FileReader(qmConfig));
		}
		

		// Stops at the first LogPath found, so any later duplicate entries are ignored.
		while((state_endOfFile == false) && (found == false)) {
			current_line = br.readLine();
			if(current_line != null) {
				// Trimming lets indented lines, blank lines and '#' comments be recognised. Spaces
				// next to '=' are not removed.
				current_line = current_line.trim();

				logger.log(CLASSNAME,"read line: " + current_line, 'V');

				if( (!current_line.equals("")) && (!current_line.startsWith("#")) ) {
					switch (section) {
					// Looking for the start of the Log section
					case 0:
						if (current_line.compareToIgnoreCase("Log:") == 0) {
							section = 1;
						}
						break;
					case 1:
						// Each side of '=' needs at least one character. The first group is
						// greedy, so "a=b=c" splits as "a=b" and "c". "LogPath = x" gives the key
						// "LogPath " with a trailing space, which does not equal LogPath.
						Pattern propertyLinePattern = Pattern.compile("\\s*(.+)=(.+)\\s*");
						Matcher propertyLine = propertyLinePattern.matcher(current_line);

						if (propertyLine.matches()) {
							// Is this the property we are looking for?
							if(propertyLine.group(1).compareToIgnoreCase("LogPath") == 0) {
								logDirectory = propertyLine.group(2);
								logger.log(CLASSNAME, "Found logpath =" + logDirectory);
								found = true;
							}
						} else {
							section = 0;
						}
						break;
					}
				}
			} else {
				logger.log(CLASSNAME, "reached EOF", 'V');
				state_endOfFile = true;
			}
		}
		
		br.close();
		// Empty when there is no Log: stanza or no LogPath in it.
		return logDirectory;
	}
}
