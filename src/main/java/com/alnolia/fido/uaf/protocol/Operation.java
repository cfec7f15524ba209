package com.alnolia.fido.uaf.protocol;

/**
 * The UAF operations a message header names.
 */
public enum Operation {
	Reg, Auth, Dereg
}
