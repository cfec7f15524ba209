/*
 * Adapts a two-argument callback to a static handler on KSCertificateManagerExt. It stores seven
 * fixed values, including two Consumers and a byte array. On each accept they pass to the handler
 * in field order, ahead of the received certificate array and Boolean. No state is altered by the
 * call.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda270 implements BiConsumer {
    public final KSCertificateManagerExt f$0;
    public final ProtectedData f$1;
    public final Consumer f$2;
    public final byte[] f$3;
    public final Consumer f$4;
    public final boolean f$5;
    public final String f$6;

    public KSCertificateManagerExt$$ExternalSyntheticLambda270(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, byte[] bytes, Consumer consumer2, boolean flag, String string) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = bytes;
        this.f$4 = consumer2;
        this.f$5 = flag;
        this.f$6 = string;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // Arguments of the wrong type cause a ClassCastException here, and null arguments are
        // passed through unchanged.
        KSCertificateManagerExt.$r8$lambda$6Y4VsoGUy9SfRFbOMFlycdW5ChM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
