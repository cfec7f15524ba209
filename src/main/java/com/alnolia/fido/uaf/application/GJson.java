package com.alnolia.fido.uaf.application;

import com.google.gson.Gson;

/**
 * The JSON mapper of the application-level messages (server requests and responses).
 */
public class GJson {
    public static final Gson gson = new Gson();
}
