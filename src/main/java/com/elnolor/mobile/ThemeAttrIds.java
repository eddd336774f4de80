/*
 * Holds two public, mutable static int attribute ids.
 */
package com.elnolor.mobile;

public abstract class ThemeAttrIds {
    public static int primaryAttrId = 2130772019;
    public static int secondaryAttrId = 2130772020;
}
