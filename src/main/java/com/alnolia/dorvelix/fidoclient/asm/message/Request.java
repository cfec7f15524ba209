package com.alnolia.dorvelix.fidoclient.asm.message;

/**
 * ASM request types, named as the ASM reads "requestType".
 */
public enum Request {
    GetInfo, Register, Authenticate, Deregister, GetRegistrations, OpenSettings
}
