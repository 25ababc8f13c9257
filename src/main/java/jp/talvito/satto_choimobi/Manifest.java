package jp.talvito.satto_choimobi;

/**
 * Wrapper class for the application's AndroidManifest.xml.
 */
public final class Manifest {

	/**
	 * Permissions defined by the application.
	 */
	public static final class permission {

		public static final String C2D_MESSAGE = "com.example.gcmsample.permission.C2D_MESSAGE";
	}
}
