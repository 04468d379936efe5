package com.melbero.cgxlib;

/**
 * Returns a fixed build identifier string; nothing computes it at run time.
 */
public class Version {
    static public String Get() { return "1.10.23079 211019-0123"; }
}
