/*
 * Wraps a call to a static handler on KSCertificateManagerExt as a Runnable. It captures an
 * AtomicReference, two Consumers and a Runnable, and forwards all five values when run is called.
 */
package com.dalronia.cloud;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class KSCertificateManagerExt$$ExternalSyntheticLambda285 implements Runnable {
    public final KSCertificateManagerExt f$0;
    /**
     * The AtomicReference object itself is shared, so its value is read or written by the handler
     * when run executes.
     */
    public final AtomicReference f$1;
    public final Consumer f$2;
    public final Runnable f$3;
    public final Consumer f$4;

    public KSCertificateManagerExt$$ExternalSyntheticLambda285(KSCertificateManagerExt kSCertificateManagerExt, AtomicReference atomicReference, Consumer consumer, Runnable runnable, Consumer consumer2) {
        this.f$0 = kSCertificateManagerExt;
        this.f$1 = atomicReference;
        this.f$2 = consumer;
        this.f$3 = runnable;
        this.f$4 = consumer2;
    }

    @Override
    public final void run() {
        KSCertificateManagerExt.$r8$lambda$HULdoDnHs0adohUXS_AWQPdVvBw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
