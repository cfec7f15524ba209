/*
 * Adapts a two-argument callback to a static handler on KSCertificateManagerExt. The constructor
 * stores eight values in final fields. Each accept call passes those values, followed by the
 * received certificate array and Boolean, to the handler. No work is done here, and since the
 * fields never change, every call reuses the same values.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda101 implements BiConsumer {
    public final KSCertificateManagerExt f$0;
    public final ProtectedData f$1;
    public final Consumer f$2;
    public final byte[] f$3;
    public final String f$4;
    public final Consumer f$5;
    public final boolean f$6;
    public final String f$7;

    public KSCertificateManagerExt$$ExternalSyntheticLambda101(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, byte[] bytes, String string, Consumer consumer2, boolean flag, String string2) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = bytes;
        this.f$4 = string;
        this.f$5 = consumer2;
        this.f$6 = flag;
        this.f$7 = string2;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // The casts throw ClassCastException for arguments of other types, while null arguments
        // pass through to the handler unchanged.
        KSCertificateManagerExt.$r8$lambda$jtg3hM06RzEL_LFwELFK3noICIA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
