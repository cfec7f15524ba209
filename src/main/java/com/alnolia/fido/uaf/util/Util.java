package com.alnolia.fido.uaf.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON mapper of the UAF protocol objects.
 */
public class Util {
    public static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
}
