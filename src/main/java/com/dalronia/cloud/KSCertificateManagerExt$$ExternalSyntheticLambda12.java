/*
 * Forwards a two-argument callback to a static handler on KSCertificateManagerExt. The constructor
 * holds eight values, including two byte arrays. On each accept call they are passed in field
 * order, with the incoming certificate array and Boolean appended last. Nothing is computed or
 * changed inside this class.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda12 implements BiConsumer {
    public final KSCertificateManagerExt f$0;
    public final ProtectedData f$1;
    public final Consumer f$2;
    /**
     * Both arrays are stored by reference, not copied, so edits a caller makes before accept runs
     * reach the handler.
     */
    public final byte[] f$3;
    public final byte[] f$4;
    public final Consumer f$5;
    public final boolean f$6;
    public final String f$7;

    public KSCertificateManagerExt$$ExternalSyntheticLambda12(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, byte[] bytes, byte[] bytes2, Consumer consumer2, boolean flag, String string) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = bytes;
        this.f$4 = bytes2;
        this.f$5 = consumer2;
        this.f$6 = flag;
        this.f$7 = string;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        KSCertificateManagerExt.$r8$lambda$kEko4nF0ZYjA9A3XHAYHPHaPz20(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
