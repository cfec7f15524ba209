package com.dalronia.certmanager;

/** Billing argument as sent with an issue or renewal: trimmed text, "" when absent. */
public class BillParam {
    public static String makeBillParam(String billArg) {
        return billArg == null ? "" : billArg.trim();
    }
}
