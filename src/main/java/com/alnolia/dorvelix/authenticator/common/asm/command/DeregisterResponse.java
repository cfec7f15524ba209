package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's Deregister response.
 */
public class DeregisterResponse extends ASMResponse {
}
