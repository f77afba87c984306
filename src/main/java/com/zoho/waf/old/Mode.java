/*
 * Names the two operating modes, control and learning.
 */
package com.zoho.waf.old;

public enum Mode {

	control, learning;


}
