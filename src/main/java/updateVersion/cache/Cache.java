/*
 * Holds one process-wide static update-check flag, which starts out true.
 */
package updateVersion.cache;

public class Cache {
	
	/**
	 * check更新
	 */
	public static boolean check = true;
}
