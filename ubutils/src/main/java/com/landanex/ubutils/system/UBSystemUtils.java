/*
 * Static helpers for system properties, Windows detection, the location a class was loaded from,
 * joining byte arrays and the Java runtime path. The property constants are read once when the
 * class loads, and UBSystemCommand uses the line separator to rebuild its output. The two location
 * helpers both decode the path from the class's code source URL. They differ in that one trims a
 * jar to its folder and adds a trailing separator, while the other does not.
 */
package com.landanex.ubutils.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;

public class UBSystemUtils {


    public static final String SYSTEM_PROPERTY_JAVA_CLASS_PATH      = System.getProperty ("java.class.path");
    public static final String SYSTEM_PROPERTY_JAVA_VERSION         = System.getProperty ("java.version"   );
    public static final String SYSTEM_PROPERTY_JAVA_IO_TMPDIR       = System.getProperty ("java.io.tmpdir" );
    /**
     * Appended after each line that UBSystemCommand collects from a process.
     */
    public static final String SYSTEM_PROPERTY_LINE_SEPARATOR       = System.getProperty ("line.separator" );

    private static final String SYSTEM_PROPERTY_JAVA_HOME          = "java.home";
    private static final String SYSTEM_PROPERTY_OS_NAME            = "os.name";

    private static final String WINDOWS_OS_NAME   = "Windows";
    public  static final char   WINDOWS_FILE_SEPARATOR  = '\\';
    public  static final char   UNIX_FILE_SEPARATOR     = '/';
    /**
     * Relative path joined to the Java home by getJavaExePath, e.g. "/opt/jdk/" gives
     * "/opt/jdk/bin/java".
     */
    private static final String JAVA_EXE                = new StringBuffer().append("bin").append(File.separator).append("java").toString();
    
    public  static final byte   FAILURE_ID              = -1;
    public  static final byte   SUCCESS_ID              =  0;
    public  static final char   ALL_FILE_CHAR           = '*';


    /**
     * Case-sensitive substring match anywhere in os.name, so "Windows 10" matches.
     */
    public static boolean isWindows() {
        String osName = System.getProperty(SYSTEM_PROPERTY_OS_NAME);
        return (osName.indexOf(WINDOWS_OS_NAME) >= 0);
    }

    /**
     * For a jar at /app/lib/x.jar, the location is not a directory, so its parent /app/lib is used
     * and becomes /app/lib/. URI.getPath decodes escapes such as %20 to a space.
     */
    public static String getHomeDirectory(Class pClass) {
        String classLocation = URI.create(pClass.getProtectionDomain().getCodeSource().getLocation().toString()).getPath();
        File file = new File(classLocation);

        if (!file.isDirectory()) {
            classLocation = file.getParent();
        }

        if (!classLocation.endsWith(File.separator)) {
            classLocation = new StringBuffer().append(classLocation).append(File.separator).toString();
        }

        return classLocation;
    }

    /**
     * Unlike getHomeDirectory, this keeps a jar file's own path and adds no trailing separator.
     */
    public static String getAbsolutePath(Class pClass) {
        File file = new File(URI.create(pClass.getProtectionDomain().getCodeSource().getLocation().toString()).getPath());

        return file.getAbsolutePath();
    }

    /**
     * The result holds pSource first and then pDestination, so {1,2} and {3} give {1,2,3}. Neither
     * argument is changed.
     */
    public static byte[] getConcatenatedBytes(byte[] pSource, byte[] pDestination) {
        byte[] concatenatedBytes = new byte[pSource.length + pDestination.length];

        System.arraycopy(pSource     , 0, concatenatedBytes, 0             , pSource.length      );
        System.arraycopy(pDestination, 0, concatenatedBytes, pSource.length, pDestination.length );

        return concatenatedBytes;
    }

    /**
     * Blocks until a non-empty line arrives on standard input and skips blank lines. A new reader
     * over System.in is made on each call.
     */
    private static String readCommandLine(String pName) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in));
        String         commandLine;

        do {
            commandLine = bufferedReader.readLine();
        } while (commandLine.length() == 0);

        return commandLine;
    }

    /**
     * Synchronized so that the timestamp and trace from one caller are not interleaved with
     * another caller's. If printing to standard error fails, the failure is printed to standard
     * output.
     */
    public static synchronized void printStackTrace(Exception e) {
        try {
            System.err.println(new Date().toString());
            e.printStackTrace(System.err);
        } catch (Exception exception) {
            exception.printStackTrace(System.out);
        }
    }

    /**
     * A trailing separator is ensured so a relative path such as JAVA_EXE can be appended
     * directly.
     */
    public static String getJavaHome() {
        String javaHome =  System.getProperty(SYSTEM_PROPERTY_JAVA_HOME);

        if (!javaHome.endsWith(File.separator)) {
            javaHome = new StringBuffer().append(javaHome).append(File.separator).toString();
        }

        return (javaHome);
    }

    private static String getJavaExePath() {
      return new StringBuffer().append(getJavaHome()).append(JAVA_EXE).toString();
    }
} // class UBSystemUtils
