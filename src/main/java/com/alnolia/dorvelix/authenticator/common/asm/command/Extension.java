package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * An extension in an ASM request or response.
 */
public class Extension extends com.alnolia.fido.uaf.protocol.Extension {
}
