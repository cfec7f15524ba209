/*
 * Wraps seven captured values as a BiConsumer, with the same shape as the lambda numbered 452 but
 * a different target. accept forwards the manager, protected data, two consumers, a byte array, a
 * flag and a string, plus the certificate array and Boolean, to a static method of
 * KSCertificateManagerExt.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final /* synthetic */ class KSCertificateManagerExt$$ExternalSyntheticLambda77 implements BiConsumer {
    public final /* synthetic */ KSCertificateManagerExt f$0;
    public final /* synthetic */ ProtectedData f$1;
    public final /* synthetic */ Consumer f$2;
    public final /* synthetic */ byte[] f$3;
    public final /* synthetic */ Consumer f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ KSCertificateManagerExt$$ExternalSyntheticLambda77(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, byte[] bArr, Consumer consumer2, boolean z, String str) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = bArr;
        this.f$4 = consumer2;
        this.f$5 = z;
        this.f$6 = str;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        // The casts require an ExportedCertificate[] and a Boolean, in that order, or
        // ClassCastException is thrown.
        KSCertificateManagerExt.$r8$lambda$sJIlUAwuPaNgwRQ_5jcUlT3w4Zs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
