/*
 * Holds one mutable boolean that code sharing the reference can read and set.
 */
package com.selrerel.utils;

public class BoolWrapper
{
    public boolean val;

    public BoolWrapper(boolean v)
    {
        val = v;
    }
}
