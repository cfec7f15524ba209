/*
 * Starts a certificate issue update on a worker thread. run sets owner.opcParam to CL7 and calls
 * owner.cmp.update with the first certificate, the given key, the owner's template parameters,
 * host, port, caName and 256. It then hands the result to owner.procCMPResult. The Runnable passed
 * there starts an IssueRetryThread with the same arguments, which substitutes an NL707 report for
 * any further retry.
 */
package com.dalronia.cloud;

import com.seltavel.cloud.models.ExportedCertificate;

import java.util.Hashtable;
import java.util.function.Consumer;

class IssueThread extends Thread {
    final KSCertificateManagerExt owner;
    final ExportedCertificate[] certificates;
    final byte[] finalKey;
    final String ip;
    final int port;
    final int caName;
    final String finalSerial;
    final Consumer wrapComplete;
    final Consumer cmpCompletion;

    public IssueThread(KSCertificateManagerExt ext, ExportedCertificate[] certificates, byte[] bs,
            String s, int i, int i1, String s1, Consumer consumer, Consumer consumer1) {
        this.owner = ext;
        this.certificates = certificates;
        this.finalKey = bs;
        this.ip = s;
        this.port = i;
        this.caName = i1;
        this.finalSerial = s1;
        this.wrapComplete = consumer;
        this.cmpCompletion = consumer1;
    }

    @Override
    public void run() {
        // opcParam is set before the request, and IssueRetryThread does not set it again, so the
        // retry sees whatever value it holds at that time.
        this.owner.opcParam.set("CL7");
        new Hashtable<String, String>();
        Hashtable update = owner.cmp.update(certificates[0].getCertificate(),
                finalKey, this.owner.templateIssueParam, ip, port, caName, 256);
        this.owner.procCMPResult(update, false, finalSerial, () -> {
            new IssueRetryThread(this, certificates, finalKey, ip, port, caName, finalSerial,
                    wrapComplete, cmpCompletion).start();
        }, cmpCompletion);
    }
}
