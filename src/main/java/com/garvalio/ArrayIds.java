/*
 * Int ids kept under array names. The four fields assigned in the static block are not
 * compile-time constants, so callers read them at run time instead of inlining their values.
 */
package com.garvalio;

public final class ArrayIds
{
    public static final int arrowXcenters;
    public static final int arrowYcenters;
    public static final int iconArray;
    public static final int k_strings = 2130771971;
    public static final int preferences_front_light_options = 2130771972;
    public static final int preferences_front_light_values = 2130771973;
    public static final int version_strings;

    static
    {
        arrowXcenters = 2130771968;
        arrowYcenters = 2130771969;
        iconArray = 2130771970;
        version_strings = 2130771974;
    }
}
