/*
 * Declares an empty abstract class that has no members or behaviour.
 */
package com.elnolor.mobile;

public abstract class ReservedBaseSeven {
}
