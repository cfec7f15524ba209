package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * A transaction of an ASM Authenticate request: base64url content, its type and PNG characteristics.
 */
public class Transaction extends com.alnolia.fido.uaf.protocol.Transaction {
}
