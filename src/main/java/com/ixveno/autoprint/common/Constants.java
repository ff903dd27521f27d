/*
 * Upper-case OS-name prefixes and map keys for choosing a platform installer.
 */
package com.ixveno.autoprint.common;

public class Constants {
    public static final String WINDOWS = "WIN";
    public static final String LINUX = "LINUX";
    public static final String MAC = "MAC";
}
