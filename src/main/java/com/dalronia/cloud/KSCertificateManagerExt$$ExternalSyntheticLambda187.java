/*
 * Connects a two-argument callback to a static handler on KSCertificateManagerExt. It carries nine
 * captured values: two Vectors with a byte array between them, a flag, a String and a BiConsumer.
 * These go to the handler first, then the certificate array and Boolean from accept. The fields
 * are final, so each invocation forwards the same references.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda187 implements BiConsumer {
    public final KSCertificateManagerExt f$0;
    public final ProtectedData f$1;
    public final Consumer f$2;
    public final Vector f$3;
    /**
     * The array is kept as the same reference the constructor received, so later changes to its
     * contents are visible to the handler.
     */
    public final byte[] f$4;
    public final Vector f$5;
    public final boolean f$6;
    public final String f$7;
    public final BiConsumer f$8;

    public KSCertificateManagerExt$$ExternalSyntheticLambda187(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, Vector vector, byte[] bytes, Vector vector2, boolean flag, String string, BiConsumer biConsumer) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = vector;
        this.f$4 = bytes;
        this.f$5 = vector2;
        this.f$6 = flag;
        this.f$7 = string;
        this.f$8 = biConsumer;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // Eleven arguments reach the handler: nine captured values in field order, then the two
        // cast accept arguments.
        KSCertificateManagerExt.$r8$lambda$vT2r78a6j6RixIe59xvNrwFusik(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
