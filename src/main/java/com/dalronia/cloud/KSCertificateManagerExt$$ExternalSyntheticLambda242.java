/*
 * Forwards a two-argument callback to a static handler on KSCertificateManagerExt. Unlike the
 * other adapters, it captures two ProtectedData values and a Runnable alongside a byte array,
 * flag, String and Consumer. On accept, all eight go to the handler, followed by the incoming
 * certificate array and Boolean. No state changes between calls.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda242 implements BiConsumer {
    public final KSCertificateManagerExt f$0;
    public final ProtectedData f$1;
    public final ProtectedData f$2;
    public final byte[] f$3;
    public final Runnable f$4;
    public final boolean f$5;
    public final String f$6;
    public final Consumer f$7;

    public KSCertificateManagerExt$$ExternalSyntheticLambda242(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, ProtectedData protectedData2, byte[] bytes, Runnable runnable, boolean flag, String string, Consumer consumer) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = protectedData2;
        this.f$3 = bytes;
        this.f$4 = runnable;
        this.f$5 = flag;
        this.f$6 = string;
        this.f$7 = consumer;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // Null arguments are cast without error and reach the handler as null; only a wrong
        // runtime type throws here.
        KSCertificateManagerExt.$r8$lambda$X1Mrhy_VIcfcfFe3KBjMJ_jHs_c(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
