/*
 * Turns a two-argument callback into a call to a static handler on KSCertificateManagerExt. Eight
 * values are fixed at construction, among them a Vector, two Strings and a BiConsumer. They reach
 * the handler in field order, with the certificate array and Boolean from accept appended. The
 * class only stores and forwards.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda324 implements BiConsumer {
    public final KSCertificateManagerExt f$0;
    public final ProtectedData f$1;
    public final Consumer f$2;
    /**
     * The Vector is shared by reference, so additions or removals made elsewhere before accept are
     * visible to the handler.
     */
    public final Vector f$3;
    public final String f$4;
    public final boolean f$5;
    public final String f$6;
    public final BiConsumer f$7;

    public KSCertificateManagerExt$$ExternalSyntheticLambda324(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, Vector vector, String string, boolean flag, String string2, BiConsumer biConsumer) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = vector;
        this.f$4 = string;
        this.f$5 = flag;
        this.f$6 = string2;
        this.f$7 = biConsumer;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        KSCertificateManagerExt.$r8$lambda$6B7qLRUsunzD33Zqf_X1OjrzWF0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
