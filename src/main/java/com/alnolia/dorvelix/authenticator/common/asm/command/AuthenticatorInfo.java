package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's side of GetInfo: the same JSON dictionary the client reads as the protocol's
 * AuthenticatorInfo.
 */
public class AuthenticatorInfo extends com.alnolia.fido.uaf.protocol.AuthenticatorInfo {
}
