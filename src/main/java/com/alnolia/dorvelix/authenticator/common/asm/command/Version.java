package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * An ASM version, as the ASM's JSON carries it.
 */
public class Version extends com.alnolia.fido.uaf.protocol.Version {
	public Version() {
	}

	public Version(int major, int minor) {
		super(major, minor);
	}
}
