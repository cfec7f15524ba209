/*
 * Wraps eight captured values as a BiConsumer. These are a manager, protected data, two consumers,
 * two byte arrays, a flag and a string. accept forwards them, together with the incoming
 * certificate array and Boolean, to a static method of KSCertificateManagerExt.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final /* synthetic */ class KSCertificateManagerExt$$ExternalSyntheticLambda71 implements BiConsumer {
    public final /* synthetic */ KSCertificateManagerExt f$0;
    public final /* synthetic */ ProtectedData f$1;
    public final /* synthetic */ Consumer f$2;
    public final /* synthetic */ byte[] f$3;
    public final /* synthetic */ byte[] f$4;
    public final /* synthetic */ Consumer f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ String f$7;

    public /* synthetic */ KSCertificateManagerExt$$ExternalSyntheticLambda71(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, byte[] bArr, byte[] bArr2, Consumer consumer2, boolean z, String str) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = bArr;
        this.f$4 = bArr2;
        this.f$5 = consumer2;
        this.f$6 = z;
        this.f$7 = str;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        // The two byte arrays and the two consumers share types, so their constructor order alone
        // decides which the target gets. The casts throw ClassCastException if the first argument
        // is not ExportedCertificate[] or the second is not Boolean.
        KSCertificateManagerExt.$r8$lambda$Flm3v4lIxsXEi7TrwkYy5SdJm34(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
