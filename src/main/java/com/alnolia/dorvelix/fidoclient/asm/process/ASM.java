/*
 * Keeps per-ASM state in two parallel vectors that always have the same length, so index n of the
 * authenticator infos matches index n of the registration slots. Slots start empty and are filled
 * later, one per GetRegistrations reply.
 */
package com.alnolia.dorvelix.fidoclient.asm.process;

import android.content.Intent;

import com.alnolia.dorvelix.fidoclient.asm.reg.AppRegistration;
import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;

import java.util.Vector;

/**
 * One ASM: the intent that reaches it, its authenticators from GetInfo and, per authenticator
 * index, the app registrations from GetRegistrations.
 */
public class ASM {
    private Intent asmIntent;
    private final Vector<AuthenticatorInfo> authenticatorInfos = new Vector<AuthenticatorInfo>();
    private final Vector<AppRegistration[]> appRegistrations = new Vector<AppRegistration[]>();

    public Intent getAsmIntent() {
        return asmIntent;
    }

    public void setAsmIntent(Intent asmIntent) {
        this.asmIntent = asmIntent;
    }

    public Vector<AuthenticatorInfo> getAuthenticatorInfos() {
        return authenticatorInfos;
    }

    public void addAuthenticatorInfo(AuthenticatorInfo info) {
        authenticatorInfos.add(info);
        // This null placeholder keeps both vectors the same size; a null slot means no
        // registrations are stored yet for that authenticator.
        appRegistrations.add(null);
    }

    /**
     * An info with a null AAID never matches, and neither does a null argument.
     */
    public boolean hasAAID(String aaid) {
        for (AuthenticatorInfo info : authenticatorInfos) {
            if (info.getAAID() != null && info.getAAID().equals(aaid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Out-of-range indexes return null instead of throwing, just as an unfilled slot does.
     */
    public AppRegistration[] getAppRegistration(int index) {
        return (index < 0 || index >= appRegistrations.size()) ? null : appRegistrations.get(index);
    }

    /**
     * Out-of-range indexes are ignored; only addAuthenticatorInfo makes the vector grow.
     */
    public void setAppRegistration(int index, AppRegistration[] regs) {
        if (index >= 0 && index < appRegistrations.size()) {
            appRegistrations.set(index, regs);
        }
    }

    /**
     * Only the registration slots are reset; the authenticators and both sizes stay.
     */
    public void clear() {
        for (int i = 0; i < appRegistrations.size(); i++) {
            appRegistrations.set(i, null);
        }
    }
}
