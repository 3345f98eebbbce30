/*
 * Builds a log tag and a "Name: " prefix for messages. When no name is passed, the constructor
 * walks the current thread's stack and takes the simple class name of the first frame whose class
 * is not in the static ignore set.
 */
package app.imaging;

import java.util.HashSet;
import java.util.Set;

public final class LogPrefix {
  private static final Set ignoredClasses = new HashSet(3);
  private final String tag;
  private final String prefix;
  private int stackDepth = 3;

  public LogPrefix() {
    this("tensorflow", null);
  }

  public LogPrefix(String tag, String name) {
    this.tag = tag;
    if(name == null) {
      name = callerName();
    }

    String prefixText;
    // An empty name gives an empty prefix, not a bare ": ".
    if(name.length() > 0) {
      prefixText = name + ": ";
    } else {
      prefixText = name;
    }

    this.prefix = prefixText;
  }

  // Simple name of the first class on the stack that is not ignored
  private static String callerName() {
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    int length = stackTrace.length;
    int index = 0;

    while(index < length) {
      StackTraceElement element = stackTrace[index];
      String className = element.getClassName();
      if(!ignoredClasses.contains(className)) {
        // A frame class "com.example.Foo" splits into three parts, and the last one, "Foo", gives
        // the prefix "Foo: ".
        String[] parts = className.split("\\.");
        return parts[parts.length - 1];
      }

      ++index;
    }

    return "b";
  }

  static {
    ignoredClasses.add("dalvik.system.VMStack");
    ignoredClasses.add("java.lang.Thread");
    ignoredClasses.add(LogPrefix.class.getCanonicalName());
  }
}
