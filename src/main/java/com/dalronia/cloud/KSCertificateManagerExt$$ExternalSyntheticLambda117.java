/*
 * Turns a two-argument callback into a call to a static handler on KSCertificateManagerExt. Six
 * values fixed at construction go first, then the certificate array and Boolean that accept
 * receives. The instance keeps no state that changes between calls.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda117 implements BiConsumer {
    public final KSCertificateManagerExt f$0;
    public final ProtectedData f$1;
    public final Consumer f$2;
    public final Consumer f$3;
    public final boolean f$4;
    public final String f$5;

    public KSCertificateManagerExt$$ExternalSyntheticLambda117(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, Consumer consumer2, boolean flag, String string) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = consumer2;
        this.f$4 = flag;
        this.f$5 = string;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // Argument order must match the handler's parameter list exactly: captured fields in
        // constructor order, then the casted accept arguments.
        KSCertificateManagerExt.$r8$lambda$mlm65h6LS_FPpNgbL2AiiwfnRKI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
