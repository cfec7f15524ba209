/*
 * Revokes a certificate on a worker thread and, if that succeeds, deletes it through the client.
 * run sends the first certificate, its stored key, its KM certificate and its stored secret to
 * owner.cmp.revoke. Code CMP202 leads to client.deleteCertificate with the single id and the
 * commit and error callbacks. Any other result goes to completion on the UI thread.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.SecureData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.Hashtable;
import java.util.function.Consumer;

class DeleteThread extends Thread {
    final KSCertificateManagerExt owner;
    final ExportedCertificate[] certificates;
    final boolean isTest;
    final String id;
    final Runnable onDeleteCommit;
    final Consumer onDeleteError;
    final Consumer completion;

    public DeleteThread(KSCertificateManagerExt ext, ExportedCertificate[] certificates, boolean z,
            String s, Runnable runnable, Consumer consumer, Consumer consumer1) {
        this.owner = ext;
        this.certificates = certificates;
        this.isTest = z;
        this.id = s;
        this.onDeleteCommit = runnable;
        this.onDeleteError = consumer;
        this.completion = consumer1;
    }

    @Override
    public void run() {
        // Only certificates[0] is used, so the array must be non-empty. The secret is fetched from
        // owner.secureData and wrapped in a new SecureData for the call.
        Hashtable revoke = this.owner.cmp.revoke(certificates[0].getCertificate(),
                this.owner.secureData.getData(certificates[0].getKey()),
                certificates[0].getKmCertificate(), new SecureData(
                        this.owner.secureData.getData(certificates[0].getSecret())),
                this.isTest);

        // completion is not called on the CMP202 path, so a caller learns the outcome there only
        // through onDeleteCommit or onDeleteError.
        if (revoke.get("CODE").equals("CMP202")) {
            this.owner.client.deleteCertificate(new String[] { this.id }, this.onDeleteCommit,
                    this.onDeleteError);
        } else {
            KSCertificateManagerExt.runOnUiThread(() -> {
                this.completion.accept(revoke);
            });
        }
    }
}
