/*
 * Holds only a long field, thisC_, and has no behaviour of its own.
 */
package com.melbero.cgxlib;

public class AudioStreamClientNetwork {
	public long thisC_;
}
