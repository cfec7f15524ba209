package com.alnolia.dorvelix.fidoclient.asm.process;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Base of the ASM JSON messages: a non-null JSON given to the constructor is read at once.
 */
public abstract class ASMObject {
    protected static final Gson gson = new Gson();

    public ASMObject(String json) {
        if (json != null) {
            fromJSON(json);
        }
    }

    public abstract String toJSON();

    public abstract void fromJSON(String json) throws JsonSyntaxException;
}
