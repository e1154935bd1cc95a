package garrilor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The entries of a comma-separated list such as "QM1,QM2", empty entries included.
 */
public class CommaSeparatedList {

	private List<String> entries;

	public CommaSeparatedList(String list) {
		entries = Arrays.asList(list.split(",", -1));
	}

	public boolean listContains(String entry) {
		return entries.contains(entry);
	}

	public Iterator<String> iterator() {
		return entries.iterator();
	}
}
