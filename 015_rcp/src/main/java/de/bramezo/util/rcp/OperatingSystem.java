/*
 * Detects the host operating system from the os.name system property on first use and caches the
 * answer in a static field; the is* methods compare that answer with each constant. A name
 * matching none of the checks yields null, which is not cached, so detection runs again on each
 * call and every is* method returns false.
 */
package de.bramezo.util.rcp;

public enum OperatingSystem
{
    WINDOWS, UNIX, MAC, SOLARIS;
    
    private static OperatingSystem os;
    
    static
    {
        os = null;
    }
    
    public static OperatingSystem getOperatingSystem()
    {
        if(os == null)
        {
            String nativePlatform = System.getProperty("os.name").toLowerCase();

            // The first match wins, so a name containing both "win" and "mac" counts as WINDOWS.
            if (nativePlatform.indexOf("win") >= 0)
            {
                os = WINDOWS;
            }
            else if (nativePlatform.indexOf("mac") >= 0)
            {
                os = MAC;
            }
            else if (nativePlatform.indexOf("nix") >= 0 || nativePlatform.indexOf("nux") >= 0)
            {
                os = UNIX;
            }
            else if (nativePlatform.indexOf("sunos") >= 0)
            {
                // Matches the lowercased "SunOS".
                os = SOLARIS;
            }
        }
        return os;
    }
    
    public static boolean isWindows()
    {
        return getOperatingSystem() == WINDOWS;
    }
    
    public static boolean isMac()
    {
        return getOperatingSystem() == MAC;
    }
    
    public static boolean isUnix()
    {
        return getOperatingSystem() == UNIX;
    }
    
    public static boolean isSolaris()
    {
        return getOperatingSystem() == SOLARIS;
    }
}
