/*
 * Parses a PostgreSQL version string into major, minor and maintenance numbers, plus a float of
 * everything before the last dot. An empty string yields an object with no version text and all
 * parts zero, and EMPTY_VERSION is a shared instance in that same state.
 */
package com.zoho.postgres.migrate;

public class PGVersion
{
    int major;
    int minor;
    int maintenance;
    String version;
    Float fversion;

    public static final PGVersion EMPTY_VERSION = new PGVersion();

    private PGVersion()
    {
        maintenance = 0;
    }

    public PGVersion(String version)
    {
        if (version == null)
        {
            throw new IllegalArgumentException("Version not specified");
        }
        if (version.equalsIgnoreCase(""))
        {
            return;
        }
        if (version.contains("postgres"))
        {
            // skip the fixed-length prefix that precedes the version number
            version = version.substring(22);
        }
        this.version = version;
        // Everything before the last dot becomes the float: "9.6.3" gives 9.6 and "10.5" gives
        // 10.0. Input with no dot throws from substring before the part count is checked.
        this.fversion = Float.parseFloat(this.version.substring(0, this.version.lastIndexOf('.')));
        String[] versionBreakup = this.version.split("\\.");
        maintenance = 0;
        // Only two or three dot-separated parts are accepted, and a two-part version such as
        // "10.5" keeps maintenance at 0.
        if (versionBreakup.length <= 1 | versionBreakup.length >= 4)
        {
            throw new IllegalArgumentException("Invalid Version Specified :: " + version);
        }
        if (versionBreakup.length == 3)
        {
            maintenance = Integer.parseInt(versionBreakup[2]);
        }
        major = Integer.parseInt(versionBreakup[0]);
        minor = Integer.parseInt(versionBreakup[1]);
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public int getMaintenance()
    {
        return maintenance;
    }

    public String version()
    {
        return version;
    }

    @Override
    public String toString()
    {
        return version;
    }

    public Float getFversion() {
        return fversion;
    }

    public enum DiffType
    {
        MINOR, MAJOR, LOWER, SAME , INVALID;
    }
}
