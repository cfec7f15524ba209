/*
 * Holds one ASM request message: request type, ASM version, authenticator index, untyped arguments
 * and extensions. It is converted to and from JSON with the gson instance inherited from
 * ASMObject.
 */
package com.alnolia.dorvelix.fidoclient.asm.message;

import com.alnolia.fido.uaf.protocol.Extension;
import com.alnolia.fido.uaf.protocol.Version;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMObject;
import com.google.gson.JsonSyntaxException;

public class ASMRequest extends ASMObject {

    private Request requestType;

    private Version asmVersion;

    private Short authenticatorIndex;

    /**
     * Declared as Object, so Gson serializes whatever is set at runtime. On parsing, though, it
     * yields generic maps, lists, strings and doubles rather than a typed argument class.
     */
    private Object args;

    private Extension[] exts;

    public ASMRequest(String json) {
        super(json);
    }

    public Request getRequestType() {
        return requestType;
    }

    public void setRequestType(Request requestType) {
        this.requestType = requestType;
    }

    public Version getAsmVersion() {
        return asmVersion;
    }

    public void setAsmVersion(Version asmVersion) {
        this.asmVersion = asmVersion;
    }

    public Short getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public void setAuthenticatorIndex(Short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public Object getArgs() {
        return args;
    }

    public void setArgs(Object args) {
        this.args = args;
    }

    public Extension[] getExts() {
        return exts;
    }

    public void setExts(Extension[] exts) {
        this.exts = exts;
    }

    @Override
    public String toJSON() {
        return gson.toJson(this);
    }

    @Override
    public void fromJSON(String json) throws JsonSyntaxException {
        // Parses into a temporary instance of the runtime class and copies each field across,
        // updating this object in place. Fields absent from the JSON become null.
        ASMRequest req = gson.fromJson(json, getClass());

        this.requestType = req.getRequestType();
        this.asmVersion = req.getAsmVersion();
        this.authenticatorIndex = req.getAuthenticatorIndex();
        this.args = req.getArgs();
        this.exts = req.getExts();
    }

}
