/*
 * Wraps eight captured values as a BiConsumer, with the same field layout as the lambda numbered
 * 457. The constructor stores a manager, protected data, a consumer, two vectors, a flag, a string
 * and a BiConsumer. accept passes them with the certificate array and Boolean to a different
 * static method of KSCertificateManagerExt.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final /* synthetic */ class KSCertificateManagerExt$$ExternalSyntheticLambda51 implements BiConsumer {
    public final /* synthetic */ KSCertificateManagerExt f$0;
    public final /* synthetic */ ProtectedData f$1;
    public final /* synthetic */ Consumer f$2;
    public final /* synthetic */ Vector f$3;
    public final /* synthetic */ Vector f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ BiConsumer f$7;

    public /* synthetic */ KSCertificateManagerExt$$ExternalSyntheticLambda51(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, Vector vector, Vector vector2, boolean z, String str, BiConsumer biConsumer) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = vector;
        this.f$4 = vector2;
        this.f$5 = z;
        this.f$6 = str;
        this.f$7 = biConsumer;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        // The casts require an ExportedCertificate[] first and a Boolean second; otherwise
        // ClassCastException is thrown before the static method is entered. Argument order mirrors
        // the constructor, so f$3 and f$4 keep their positions at the target.
        KSCertificateManagerExt.$r8$lambda$v7vjAk1OpxTkpsHQDSUMkEeYnG8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
