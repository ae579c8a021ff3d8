/*
 * Finds the file name of the jar or directory a class was loaded from, and reads a version out of
 * it. The getPackageName methods return that last path component; the getPackageVersion methods
 * pass it to getVersionFromPackageName, which takes the text after the first '-' and cuts it at
 * the last ".jar".
 */
package nl.garlerio.Utils;

import java.io.File;

public class PackageTools {

	/**
	 * "utils-1.2.3.jar" gives "1.2.3"; "my-lib-2.0.jar" gives "lib-2.0" because the first dash is
	 * used; "classes", which has no dash, gives "unknown: classes".
	 */
	private static String getVersionFromPackageName(String package_name) {
		String version = "unknown";
		final int separator_offset = package_name.indexOf('-');

		if(separator_offset < 0 || separator_offset+1 >= package_name.length()) {
			version += ": "+package_name;
		} else {
			String version_from_package_name = package_name.substring(separator_offset+1);
			int file_extension_offset = version_from_package_name.lastIndexOf(".jar");

			if(file_extension_offset <= 0) {
				version = version_from_package_name;
			} else {
				version = version_from_package_name.substring(0, file_extension_offset);
			}
		}
		return version;
  }

	@SuppressWarnings("all")
  public static String getPackageNameFromClass(Class classname) {
    // URL.getFile keeps percent escapes, so a space in the path shows up as %20 in the returned
    // name.
    String name = classname.getProtectionDomain().getCodeSource().getLocation().getFile();
		File f = new File(name);
		return f.getName();
  }

	@SuppressWarnings("all")
  public static String getPackageNameFromObject(Object object) {
    return getPackageNameFromClass(object.getClass());
  }

	@SuppressWarnings("all")
	public static String getPackageName(Class classname) {
		return getPackageNameFromClass(classname);
	}

	public static String getPackageName(Object object) {
		return getPackageNameFromObject(object);
	}

	public static String getPackageVersion(Class classname) {
		return getVersionFromPackageName(getPackageName(classname));
	}

	public static String getPackageVersion(Object object) {
		return getVersionFromPackageName(getPackageName(object));
	}

}
