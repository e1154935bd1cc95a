/*
 * Works out where IBM MQ is installed and which queue managers to use, all in the constructor, and
 * then offers the results through getters. It first asks commonservices (CS). If CS is not ok, it
 * falls back in this order: fixed paths on OS/400; the location of this class's jar; platform
 * defaults; the data directory from a Windows registry export, the HP NonStop prefix or
 * MQ_DATA_PATH; and queue managers read from mqs.ini. It then sets the product type, derives the
 * WLP directories and filters the queue manager list against the names the user supplied. The
 * static OS_NAME and SEPARATOR are set by the constructor, so it must run before
 * QmIniFile.getLogDirectory, which calls Registry.OS_NAME.equals.
 */
package garrilor;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Registry {
    public final static String SCCSID = "@(#) MQMBID sn=p905-L180306.TRIAL su=_3yXZJSFQEei3k49OBVxFGg pn=cmd/tools/com.ibm.mq.tools.ras/src/garrilor/Registry.java";
    public final static String LONG_COPYRIGHT_STRING = "Licensed Materials - Property of IBM 63H9336 (c) Copyright IBM Corp. 2005, 2017. All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * The constructor appends this to mq_directory to build error_directory; for example,
	 * "/var/mqm" becomes "/var/mqm/errors" where the file separator is "/".
	 */
	public static String ERROR_DIR = File.separator+ "errors";
		
	// Matches the name of the swidtag file of an MQ Light installation.
	private static final String mqLightSwidTagRegex = ".*_IBM_MQ_Light.*swidtag";

	// This is the path to the mqs.ini file on i5/OS
	private static final String OS400_PATH="/QIBM/UserData/mqm/mqs.ini";
	
	/* Defines a system property for the MQ installation name.  This is used to select the correct
	 * web directory for the current installation.
	 */
	private static final String MQ_INSTALLATION_NAME_PROPERTY = "MQ_INSTALLATION_NAME";
	/**
	 * Used when the MQ_INSTALLATION_NAME system property is unset, giving a WLP data directory of
	 * <mq_directory>/web/installations/Installation1.
	 */
	private static final String DEFAULT_MQ_INSTALLATION_NAME = "Installation1";
	
	/**
	 * Holds the raw os.name value, except that "Windows..." becomes "Windows" and "Mac ..."
	 * becomes "Darwin", so other code can compare it with plain equals.
	 */
	public static String OS_NAME;	
	/**
	 * Used as a regular expression in replaceAll, not as a literal. On Windows the Java literal
	 * "\\\\" is the regex \\, which matches one backslash, so C:\IBM\MQ becomes C:/IBM/MQ;
	 * elsewhere "/" is replaced by "/" and nothing changes.
	 */
	public static String SEPARATOR = "/";

	/**
	 * These are compared with == later, which works only because prodType is only ever assigned
	 * one of these constants.
	 */
	public static final String PRODUCT_TYPE_MQ = "mq";
	public static final String PRODUCT_TYPE_MQLIGHT = "mqlight";
	public static final String PRODUCT_TYPE_MQAPPLIANCE = "mqappliance";
	public static final String PRODUCT_TYPE_RDQM = "rdqm";

	private boolean isWindows = false;
	private boolean isHPNS = false;

	private boolean demoMode;
	/**
	 * Stays null when no source yields queue managers; sortQMList then keeps null if no names were
	 * supplied, or an empty list if some were.
	 */
	private List<QM> qm_list;

	private String error_directory;
	private String install_directory;
	private String mq_light_directory;
	/**
	 * Uses forward slashes and turns spaces into %20 so it can go into the file: URI used for the
	 * swidtag search; for example, C:\Program Files\IBM\MQ becomes C:/Program%20Files/IBM/MQ.
	 */
	private String unix_style_install_directory;
	private String mq_directory = null;
	private String mq_ver;
	private String exe_directory;
	private String prodType;
	
	private String wlp_directory = null;
	private String wlp_data_directory = null;
	
	private Logger logger;

	/**
	 * Null means the user named no queue managers, so no filtering takes place.
	 */
	private CommaSeparatedList suppliedQMList;

	/**
	 * zip is the output folder where the registry export files are written, and timeout is passed
	 * to each reg EXPORT command run by CommandProcessor.
	 */
	public Registry(ZipFolder zip, boolean demo, CommaSeparatedList qms, int timeout) throws Exception{
		logger = Logger.getInstanceOf();
		OS_NAME = System.getProperty("os.name");
		if (!logger.isMQAppliance()) {
			logger.log("","running on " + OS_NAME);
		}
		
		suppliedQMList = qms;
		demoMode =  demo;
	
		if(OS_NAME.startsWith("Windows")){
			OS_NAME="Windows";
			isWindows = true;
			SEPARATOR = "\\\\";
		}else if(OS_NAME.equals("NONSTOP_KERNEL")){
			isHPNS = true;
		}else if(OS_NAME.startsWith("Mac ")){
			OS_NAME="Darwin";
		}
		
		if (!logger.isMQAppliance()) {
			logger.log("Running on " + OS_NAME, true);
		}
		
		// When CS reports ok, its values are used as they are and none of the fallback discovery
		// below runs.
		CS cs = new CS();
		boolean cs_active = cs.isOk();
		if(cs_active){
			logger.log("Using commonservices");
			// Get bits from commonservices.
			mq_directory = cs.getMq_directory();
			mq_ver = cs.getMq_ver();
			exe_directory = cs.getExe_directory();			
			install_directory = cs.getInstall_directory();
			unix_style_install_directory = install_directory.replaceAll(SEPARATOR, "/").replaceAll(" ", "%20");
			qm_list = cs.getQm_list();
			error_directory =  mq_directory + ERROR_DIR;
		}else{
			logger.log("error from commonservices: " + cs.getError());
			String mqini=null;

			// On OS/400 all paths are fixed, and mqs.ini is read from its standard location.
			if(0 == (OS_NAME.compareToIgnoreCase("OS/400"))){
				unix_style_install_directory = "/QIBM/ProdData/mqm";
				install_directory = "/QIBM/ProdData/mqm"; 
				exe_directory = "/QSYS.LIB/QMQM.LIB";
				mq_directory="/QIBM/UserData/mqm";
				mqini=OS400_PATH;  // hard wired to the standard location
			} else {
				// Locate MQ...
				File install_dir = null;
				// The resource name of this class, e.g. "garrilor/Registry.class".
				String filestring = Registry.class.getName().replace('.', '/') + ".class";

				//if class is in a jar, workout the dir.
				ClassLoader cl = Registry.class.getClassLoader();
				// With no class loader, install_dir stays null, so the platform defaults below are
				// used.
				if(cl == null){
					logger.log("Cannot load class loader");
				} else {
					URL url = cl.getResource(filestring);
					if (url != null) {
						try {
							// When the class is inside a jar, the URL has the form
							// jar:file:/.../com.ibm.mq.tools.ras.jar!/garrilor/Registry.class.
							// That URI is not hierarchical, so File(URI) throws, and the fallback
							// getPath keeps a "file:" prefix, which is stripped below.
							install_dir = new File(url.toURI());
						}
						catch (Exception ex) {
							install_dir = new File(url.getPath());
						}
					}
				}

				if(install_dir != null){
		        	
					/* 
					 * Decode any URL escapes in the path.
					 */
		        	String filestring2 = URLDecoder.decode(install_dir.toString(), "UTF-8");
		        	
		        	logger.log("Filestring for class: '" + filestring2 + "'");

					// Strip any file: prefix, in both its Windows and other forms.
					filestring2 = filestring2.replace("file:\\", "");
					// Runs after the "file:\" removal so the Windows form is removed whole before
					// the shorter prefix.
					filestring2 = filestring2.replace("file:", "");
				
					// The index is found only when the class was loaded from this jar; a loose
					// class directory leaves install_directory null and falls through to the
					// defaults.
					int tail = filestring2.indexOf("com.ibm.mq.tools.ras.jar");
					if(tail > -1){

						// The jar is taken to sit two levels below the install root; for example,
						// "/opt/mqm/java/lib/com.ibm.mq.tools.ras.jar!/..." becomes
						// "/opt/mqm/java/lib/../..", which canonicalises to /opt/mqm.
						filestring2 = filestring2.substring(0, tail) + ".." + File.separator + ".."; 

						logger.log("Filestring for install directory: '" + filestring2 + "'");

						install_directory = new File (filestring2).getCanonicalPath();

						unix_style_install_directory = new File (filestring2).getCanonicalPath().replaceAll(SEPARATOR, "/").replaceAll(" ", "%20");
						exe_directory = install_directory + File.separator + "bin";
					}
				}

				// Reached when the jar location could not be used; the default is chosen by
				// platform only.
				if(install_directory == null){
					logger.log("Unable to obtain current location - using defaults");
					if(isWindows){
						install_directory = "C:\\Program Files\\IBM\\MQ";
						unix_style_install_directory = "C:/Program%20Files/IBM/MQ";
					}else {
						if(0 == (OS_NAME.compareToIgnoreCase("AIX"))){
							unix_style_install_directory = "/usr/mqm";
							install_directory = "/usr/mqm";
						} else {
							unix_style_install_directory = "/opt/mqm";
							install_directory = "/opt/mqm";
						}
					}
					exe_directory = install_directory + File.separator + "bin";
				}

				// Work out the data directory.
				if(isWindows ){
					// Get the output from the registry.
					String outfile = zip.toString() + File.separator + "reg.out";
					// reg EXPORT writes the key to reg.out in the output folder, and WinRegistry
					// parses the work path from it only if the file was produced.
					String registry_key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\WebSphere MQ";
					String cmd = "reg EXPORT \"" + registry_key + "\" \"" + outfile + "\"";
					CommandProcessor cp = new CommandProcessor(zip, false, OS_NAME, logger, null);
					cp.run(cmd, timeout);
					if(new File(outfile).exists()){
						mq_directory = new WinRegistry(outfile, registry_key, logger).getWork_path();
					}

					// Older registry key, which also lists the queue managers
					outfile = zip.toString() + File.separator + "oldreg.out";
					// On Windows the queue manager list is taken only from this older key, and its
					// work path is used only when the newer key gave none.
					registry_key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\MQSeries";
					cmd = "reg EXPORT \"" + registry_key + "\" \"" + outfile + "\"";
					cp.run(cmd, timeout);		
					WinRegistry reg = new WinRegistry(outfile, registry_key, logger);
					File f1 = new File(outfile);
					if(f1.exists()){
						qm_list = reg.getQueueManagers();
						if(mq_directory == null || mq_directory.equals("")){
							mq_directory = reg.getWork_path();
						}
					}
				}else if(isHPNS){
					File temp = new File(install_directory);
					String prefix="";
					// If the install directory is <p>/opt/mqm, the data directory becomes
					// <p>/var/mqm; for example, /G/sys/opt/mqm gives /G/sys/var/mqm. Any other
					// install path gives /var/mqm.
					if(install_directory.endsWith("/opt/mqm")){
						// the prefix is the directory above opt/mqm
						temp = temp.getParentFile();
						prefix = temp.getParent();
					}
					mq_directory = prefix + "/var/mqm"; 
				} else{// LINUX & UNIX
					String dataPath = System.getenv("MQ_DATA_PATH");

					// An MQ_DATA_PATH set in the environment takes priority over the /var/mqm
					// default and is canonicalised.
					if(dataPath != null){
						logger.log("Taking MQ_DATA_PATH from environment " + dataPath);
						mq_directory = new File(dataPath).getCanonicalPath();
					} else {
						logger.log("MQ_DATA_PATH is not set, assuming default of /var/mqm");
						mq_directory = "/var/mqm";
					}
				}
				mqini =  mq_directory + File.separator+ "mqs.ini";
			}

			// mqs.ini is read only when nothing earlier supplied a list, which on Windows means
			// the older registry key was not exported.
			if(qm_list == null){

				if (new File(mqini).exists()) {
					qm_list = (new MqIniFile(mqini, logger)).getQueueManagers();
				}
			}
			
			// Without CS there is no version source, so the version is reported as unknown.
			mq_ver = "unknown";
			error_directory =  mq_directory + ERROR_DIR;
		}

		// The checks run in priority order: appliance first, then RDQM when rdqmadm is in the exe
		// directory, and only then the MQ versus MQ Light checks.
		if(cs.isMQAppliance()) {
			// MQ appliance.  Set the product type accordingly as MQ Light type checking is not valid in this
			// environment
			prodType = PRODUCT_TYPE_MQAPPLIANCE;
		}
		else if(new File(exe_directory + File.separator + "rdqmadm").exists()){
			prodType=PRODUCT_TYPE_RDQM;
		}
		else {
			// Check the swidtags and the executables in the install directory.
			prodType=PRODUCT_TYPE_MQ;
			
		        File swid = new File(new URI("file:///"+unix_style_install_directory + "/../iso-swid/"));
			// listFiles returns null when the iso-swid directory does not exist or cannot be read,
			// which is logged below.
			File[] files = swid.listFiles();
		
		
			if(files != null){
				for(File f: files ){
					logger.log("Found file " + f);
					if (f.getName().matches(mqLightSwidTagRegex)) {
						logger.log("This is an MQ Light installation based on the swidtag");
						prodType=PRODUCT_TYPE_MQLIGHT;
						break;
					}
				}
			}else{
				logger.log("No files in " + swid);
			}
			
			// The executable check runs only if no MQ Light swidtag was found; an install counts
			// as MQ Light when mqltver exists but dspmqinst does not.
			if (prodType==PRODUCT_TYPE_MQ) {
				if(isWindows){

					if((new File(install_directory + File.separator + "bin64" +
							File.separator + "mqltver.exe")).exists()
							&& !(new File(install_directory +  File.separator + "bin64" +
									File.separator + "dspmqinst.exe")).exists()){
						logger.log("This is an MQ Light installation based on mqltver.exe");
						prodType=PRODUCT_TYPE_MQLIGHT;
					}else{
						logger.log("No mqltver.exe");
					}
				}else{
					if((new File(install_directory + File.separator + "bin" +
							File.separator + "mqltver")).exists()
							&& !(new File(install_directory +  File.separator + "bin" +
									File.separator + "dspmqinst")).exists()){
						logger.log("This is an MQ Light installation based on mqltver");
						prodType=PRODUCT_TYPE_MQLIGHT;
					}else{
						logger.log("No mqltver");
					}
				}
			}
			
			if (prodType==PRODUCT_TYPE_MQLIGHT) {
				
				// commonservices couldn't work out where the data dir was for mqlight, so try
				// again.
				if(!cs_active){
					logger.log("Checking for a data directory override");
					String base = null;
					
					if (cs.isMQLight()) {
						base = System.getenv("MQLIGHT_DATA_PATH");
						// The MQLIGHT_DATA_PATH override takes effect only when CS itself
						// identifies MQ Light, and gains a trailing mqm directory.
						if (base != null) {
							base = base + File.separator + "mqm";
						}
					}

					//other products override with MQ_OVERRIDE_DATA_PATH
					if (base == null) {
						base = System.getenv("MQ_OVERRIDE_DATA_PATH");					
					}
					
					if(base != null){
						logger.log("Overriding mq_directory with " + base);
						mq_directory = new File(base).getCanonicalPath();
					}else{
						logger.log("Data directory is relative to the install directory");
						mq_directory = new File(install_directory + File.separator +".." 
								+ File.separator +"appdata" + File.separator+"mqm").getCanonicalPath();
					}
					error_directory =  mq_directory + ERROR_DIR;

					String mqini = mq_directory + File.separator+ "mqs.ini";
					logger.log("Searching again for queue managers in " + mqini);

					// The list is cleared first so that queue managers from the earlier mqs.ini
					// are not kept when the MQ Light mqs.ini does not exist.
					qm_list = null;

					if (new File(mqini).exists()) {
						qm_list = (new MqIniFile(mqini, logger)).getQueueManagers();
					}

					if(isWindows){
						exe_directory = install_directory + File.separator+"bin64";
					}
				} else if(cs.isMQLight()){
					logger.log("commonservices agrees that this is MQ Light.");
				} else {
					logger.log("commonservices disagrees that this is MQ Light...");
				}
			} else if (cs.isMQLight()){
				logger.log("commonservices disagrees that this is MQ...");
			} else {
				logger.log("commonservices agrees that this is MQ.");
			}
		}
		
		// Always the parent of the install directory, whatever the product type.
		mq_light_directory = new File(install_directory + File.separator +"..").getCanonicalPath();
		
		// The WLP paths follow CS's product view, not prodType; for plain MQ they are
		// <install>/web and <mq_directory>/web/installations/<installation name>.
		if (cs.isMQLight()) {
			wlp_directory = install_directory + File.separator + "wlp";
			wlp_data_directory = new File(mq_directory + File.separator+".."+File.separator + "wlp").getCanonicalPath();
		} else if (cs.isMQAppliance()) {
			wlp_directory      = new File(install_directory + File.separator+".." + File.separator + "ibm" + File.separator + "wlp").getCanonicalPath();
			wlp_data_directory = new File(install_directory + File.separator+".." + File.separator + "ibm" + File.separator + "wlp" + File.separator + "usr").getCanonicalPath();
		} else {
			String mq_installation_name = System.getProperty(MQ_INSTALLATION_NAME_PROPERTY, DEFAULT_MQ_INSTALLATION_NAME);

			wlp_directory      = new File(install_directory + File.separator + "web").getCanonicalPath();
			wlp_data_directory = new File(mq_directory + File.separator + "web" + File.separator + "installations" + File.separator + mq_installation_name).getCanonicalPath();
		}
		
		logger.log("Summary");
		logger.log("-------");

		// The MQ Light version is only available from CS; otherwise "unknown" is logged.
		if(PRODUCT_TYPE_MQLIGHT.equals(prodType)){
			String version = "unknown";
			if(cs_active) {
				version = cs.getMQLightVersion();
			}
			logger.log("MQ Light Version = " + version);
		}

		logger.log("MQ Version = " + mq_ver);
		logger.log("MQ Install Directory = " + install_directory);
		logger.log("MQ Light Install Directory = " + mq_light_directory);
		logger.log("MQ Exe Directory = " + exe_directory);
		logger.log("MQ General Directory = " + mq_directory);
		logger.log("MQ Product Type = " + prodType);
		
		logger.log("WLP Directory = " + wlp_directory);
		logger.log("WLP Data Directory = " + wlp_data_directory);

		// Filtering happens after the directory summary, so the queue manager lines logged below
		// show only the kept queue managers.
		sortQMList();

		if( qm_list != null){
			for( QM q : qm_list){
				logger.log("Qm: " + q.getName() + ", " +
					       "DataPath: " + q.getDataPath() + ", " +
						   "LogPath: " + q.getLogpath() + ", " +
					       "Installation: " + q.getInstallationName() + ", " +
					       "MangledName: " + q.getMangledName());
			}
		}
	}

	public boolean isDemoMode(){
		return demoMode;
	}
	
	public boolean isWindows(){
		return isWindows;
	}

	public String getProdType(){
		return prodType;
	}

	public String getInstall_directory() {
		return install_directory;
	}
	
	public String getMqLight_directory() {
		return mq_light_directory;
	}

	public String getMq_ver() {
		return mq_ver;
	}

	public String getExe_directory() {
		return exe_directory;
	}

	/**
	 * Replaces the value derived from mq_directory; later calls to getErrorDirectory return this
	 * instead.
	 */
	public void setError_directory(String error_directory) {
		this.error_directory = error_directory;
	}

	public List<QM> getQM_list(){
		return qm_list;
	}

	public String getErrorDirectory() {
		return error_directory;
	}

	public String getMqDirectory() {
		return mq_directory;
	}
	
	public String getWlpDirectory() {
		return wlp_directory;
	}
	
	public String getWlpDataDirectory() {
		return wlp_data_directory;
	}

	/*
	 * Restricts the queue manager list to those supplied by the user, if any,
	 * and warns about supplied queue managers that were not found.
	 */
	private void sortQMList() {
		// For example, with known queue managers QM1 and QM2 and a supplied list of "QM2,QM9",
		// qm_list becomes [QM2] and a warning is logged for QM9.
		List<QM> qmlist = getQM_list();
		List<QM> newlist = new ArrayList<QM>();

		StringBuilder sb = new StringBuilder();

		// With no supplied list the original list is kept as it is, including null.
		if(suppliedQMList == null){ // means we can also have no list supplied by user
			logger.log("No QM list supplied by user.");
			newlist = qmlist;
		} else {
			if (qmlist != null) {
				for(QM qm : qmlist) {
					
					/*
					 * Collect the names of all known QMs.
					 */
					String name = qm.getName();
					// Builds a comma-joined string of every known name so that supplied names can
					// be checked against it afterwards.
					sb.append(sb.length()==0?name:","+name);
					if (suppliedQMList.listContains(name)) {
						logger.log("Registry", "Adding QM: '" + name+ "' to sorted list");
						newlist.add(qm);
					} else{
						logger.log("Registry", "Removing QM: '" + name+ "' from qm_list");
					}
				}
			}
		
			CommaSeparatedList testList = new CommaSeparatedList(sb.toString());
			
			for (Iterator<String> it = suppliedQMList.iterator(); it.hasNext();) {
				String potential_qm_name = it.next();
				// Empty entries in the supplied list are skipped, so stray commas produce no
				// warnings.
				if(( potential_qm_name.length() > 0) && (!testList.listContains(potential_qm_name))){
					logger.log("Registry", "WARNING: A specified Queue Manager was not found: "+potential_qm_name, true);
				}
			}
		}
		// When names were supplied but no queue managers were known, this leaves an empty list
		// rather than null.
		qm_list=newlist;
	}
}
