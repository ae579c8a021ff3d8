/*
 * Answers operating-system checks by substring matches on the os.name property, lowercased once
 * when the class loads. It also reports JVM heap figures from Runtime, which
 * printMemoryConfiguration logs through LogOutput at PRINT level.
 */
package nl.garlerio.Utils;

public class SystemTools {

  private static String operating_system_name = System.getProperty("os.name").toLowerCase();

  public static boolean isWindows() {

    return (operating_system_name.indexOf("win") >= 0);

  }

  public static boolean isMac() {

    return (operating_system_name.indexOf("mac") >= 0);

  }

  public static boolean isUnix() {

    // "linux" matches through "nux", and "nix" matches names containing "unix".
    return (operating_system_name.indexOf("nix") >= 0 || operating_system_name.indexOf("nux") >= 0 || operating_system_name.indexOf("aix") > 0 );

  }

  public static boolean isSolaris() {

    return (operating_system_name.indexOf("sunos") >= 0);

  }

  /**
   * totalMemory is the heap currently reserved, not the maximum; the free size is measured within
   * that reserved heap.
   */
  public static long getHeapSize() {
    return Runtime.getRuntime().totalMemory();
  }

  public static long getHeapMaxSize() {
    return Runtime.getRuntime().maxMemory();
  }

  public static long getHeapFreeSize() {
    return Runtime.getRuntime().freeMemory();
  }

  public static void printMemoryConfiguration() {
    LogOutput.println("======================== MemoryConfiguration =======================");
    // Widths shrink as labels grow (8+60, 11+57, 12+56), so each row spans 68 characters if
    // alignRight pads to the given width.
    LogOutput.println("HeapSize"+Conversion.alignRight("["+getHeapSize()+"]", 60));
    LogOutput.println("HeapMaxSize"+Conversion.alignRight("["+getHeapMaxSize()+"]", 57));
    LogOutput.println("HeapFreeSize"+Conversion.alignRight("["+getHeapFreeSize()+"]", 56));
    LogOutput.println("======================== MemoryConfiguration ========================");
  }

}
