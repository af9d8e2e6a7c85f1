/*
 * Fixes a distribution channel tag and builds the version-info and download URLs from it when the
 * class loads.
 */
package global;

public class PlatformVersion {
	public static final String Channel = "360" ;
	public static final String Version_Info = "http://www.appserver.example/downloads/version_"+Channel+".ver" ;
	public static final String down_url = "http://appserver.example/downloads/kxfls_"+Channel+".apk";
}
