package garrilor;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The installation's commonservices: its native library gives the directories, version and product.
 */
public class CS {

	private static String loadError = null;

	static {
		try {
			System.loadLibrary("commonservices");
		} catch (UnsatisfiedLinkError e) {
			loadError = e.getMessage();
		}
	}

	// Gives the value of the name, or null when it is unknown.
	private static native String getValue(String name);

	private String error = null;
	private String install_directory = null;
	private String exe_directory = null;
	private String mq_directory = null;
	private String mq_ver = null;
	private String product = null;
	private String mqLightVersion = null;

	public CS() {
		if (loadError != null) {
			error = loadError;
			return;
		}
		install_directory = getValue("INSTALL_DIR");
		exe_directory = getValue("EXE_DIR");
		mq_directory = getValue("DATA_DIR");
		mq_ver = getValue("VERSION");
		product = getValue("PRODUCT");
		mqLightVersion = getValue("LIGHT_VERSION");

		String missing = (install_directory == null ? " install" : "") + (exe_directory == null ? " exe" : "")
				+ (mq_directory == null ? " data" : "");
		if (!missing.isEmpty()) {
			error = "commonservices gives no directory for:" + missing;
		}
	}

	public boolean isOk() {
		return error == null;
	}

	public String getError() {
		return error;
	}

	public String getInstall_directory() {
		return install_directory;
	}

	public String getExe_directory() {
		return exe_directory;
	}

	public String getMq_directory() {
		return mq_directory;
	}

	public String getMq_ver() {
		return mq_ver;
	}

	// The queue managers of mqs.ini in the data directory, or null when there is no such file.
	public List<QM> getQm_list() throws IOException {
		String mqini = mq_directory + File.separator + "mqs.ini";
		if (!new File(mqini).exists()) {
			return null;
		}
		return new MqIniFile(mqini, Logger.getInstanceOf()).getQueueManagers();
	}

	public boolean isMQAppliance() {
		return Registry.PRODUCT_TYPE_MQAPPLIANCE.equals(product);
	}

	public boolean isMQLight() {
		return Registry.PRODUCT_TYPE_MQLIGHT.equals(product);
	}

	public String getMQLightVersion() {
		return mqLightVersion;
	}
}
