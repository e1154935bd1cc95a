package garrilor;

import java.io.File;

/**
 * The output folder that a capture is written to, made when it is missing.
 */
public class ZipFolder {

	private File folder;

	public ZipFolder(String path) {
		// Absolute, as commands run inside the folder are given paths in it.
		folder = new File(path).getAbsoluteFile();
		folder.mkdirs();
	}

	public String toString() {
		return folder.getPath();
	}
}
