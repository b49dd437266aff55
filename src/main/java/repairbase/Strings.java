package repairbase;

import java.util.ResourceBundle;

public final class Strings {

	// The string table, repairbase/strings.properties
	private static final ResourceBundle mTable = ResourceBundle.getBundle("repairbase.strings");

	public static String getString(int n) {
		return mTable.getString(Integer.toString(n));
	}//getString

}//class Strings
