/*
 * Bridges a BiConsumer callback to a static handler on KSCertificateManagerExt. Eight values are
 * captured when the instance is built, among them two Vectors and a further BiConsumer. When
 * accept fires, they go to the handler in that order, followed by the received certificate array
 * and Boolean. No logic lives here beyond the two casts.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda123 implements BiConsumer {
    public final KSCertificateManagerExt f$0;
    public final ProtectedData f$1;
    public final Consumer f$2;
    /**
     * Both Vectors are held by reference, so the handler sees whatever they contain when accept
     * runs, not at construction.
     */
    public final Vector f$3;
    public final Vector f$4;
    public final boolean f$5;
    public final String f$6;
    public final BiConsumer f$7;

    public KSCertificateManagerExt$$ExternalSyntheticLambda123(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, Vector vector, Vector vector2, boolean flag, String string, BiConsumer biConsumer) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = vector;
        this.f$4 = vector2;
        this.f$5 = flag;
        this.f$6 = string;
        this.f$7 = biConsumer;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        KSCertificateManagerExt.$r8$lambda$TXND77vAjSYsuk1pvB_W8Jl4rW4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
