package garrilor;

/**
 * Fills the WorkDir:: and ZIP:: placeholders in command lines, and rewrites the characters /, %
 * and & for directory names and queue manager names.
 */
public class StringSubstitution {
	
	public final static String SCCSID = "@(#) MQMBID sn=p905-L180306.TRIAL su=_3yXZJSFQEei3k49OBVxFGg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/StringSubstitution.java";

	private static String wdir = "WorkDir::"; // Base directory of the data capture dir
	private static String zip = "ZIP::"; // Base directory + zip file

	protected Registry reg;
	protected Logger logger;

	public StringSubstitution( Registry reg){
		this.reg = reg;
		logger = Logger.getInstanceOf();
	}
	
	public String processArgLine(String cmd, String folder, String zipfile){
		// WorkDir:: is substituted first, so a "ZIP::" inside the folder value is replaced as
		// well.
		cmd = replace(cmd, wdir, folder);
		cmd = replace(cmd, zip, zipfile);
		return cmd;
	}
	
	protected String replace(String line, String before, String after){
		while(line.indexOf(before) != -1){
			line = line.replace(before, after);
		}
		return line;
	}
	
	private boolean isUnsafeChar(char c) {

		boolean retVal = false;
		
		// Only these three characters are treated as unsafe.
		String fsUnsafeChars = "/%&";
		
		if (fsUnsafeChars.indexOf(c) != -1) {
			retVal = true;
		}
		
		return retVal;
	}
	
	
	/**
	 * Replaces the unsafe characters /%& in a string with underscores, ready for use as a directory name
	 * @param inString string to be converted
	 * @return string containing a new directory name
	 */
	public String makeOutputSafe(String inString) {
		
		char[] chars;
		String newString = "";
		
		chars = inString.toCharArray();
		for(int i=0; i<chars.length; i++) {
			
			if (isUnsafeChar(chars[i])) {
				newString = newString+"_";
			} else {
				newString = newString+chars[i];
			}
		}
		
		logger.log("Output string: '"+inString+"'. Returned output string: '"+newString+"'");

		return newString;
	}
	
	/**
	 * Escapes the unsafe characters /%& in a string (with ^ on Windows, \ elsewhere), ready for use as a QM name
	 * @param inString string to be converted
	 * @return string containing a new QM name
	 */
	public String makeNameSafe(String inString) {
		
		char[] chars;
		String newString = "";
		
		chars = inString.toCharArray();
		for(int i=0; i<chars.length; i++) {
			
			if (isUnsafeChar(chars[i])) {
				if (reg.isWindows()) {
					newString = newString+"^"+chars[i];
				} else {
					newString = newString+"\\"+chars[i];
				}
			} else {
				newString = newString+chars[i];
			}
		}
		
		logger.log("Name string: '"+inString+"'. Returned name string: '"+newString+"'");

		return newString;
	}
}
