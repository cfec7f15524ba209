package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's OpenSettings response.
 */
public class OpenSettingsResponse extends ASMResponse {
}
