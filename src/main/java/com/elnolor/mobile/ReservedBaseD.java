/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.elnolor.mobile;

public abstract class ReservedBaseD {}
