/*
 * Routes a two-argument callback to a static handler on KSCertificateManagerExt. It holds nine
 * values: two Vectors with a String between them, a flag, another String and a BiConsumer. On
 * accept these go to the handler, followed by the cast certificate array and Boolean. The fields
 * are final, so repeated calls forward identical references.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda344 implements BiConsumer {
    public final KSCertificateManagerExt f$0;
    public final ProtectedData f$1;
    public final Consumer f$2;
    /**
     * This Vector and the one after the String are held by reference, not copied.
     */
    public final Vector f$3;
    public final String f$4;
    public final Vector f$5;
    public final boolean f$6;
    public final String f$7;
    public final BiConsumer f$8;

    public KSCertificateManagerExt$$ExternalSyntheticLambda344(KSCertificateManagerExt kSCertificateManagerExt, ProtectedData protectedData, Consumer consumer, Vector vector, String string, Vector vector2, boolean flag, String string2, BiConsumer biConsumer) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = protectedData;
        this.f$2 = consumer;
        this.f$3 = vector;
        this.f$4 = string;
        this.f$5 = vector2;
        this.f$6 = flag;
        this.f$7 = string2;
        this.f$8 = biConsumer;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // A ClassCastException is raised here if either accept argument has another runtime type.
        KSCertificateManagerExt.$r8$lambda$PeFp0_GMTs0zogr79zYcexqkqfs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, (ExportedCertificate[]) obj, (Boolean) obj2);
    }
}
