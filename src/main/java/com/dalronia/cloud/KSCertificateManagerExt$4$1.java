/*
 * Makes a second update request for the first certificate using the parent's owner, template
 * parameters, key, host, port and caName, then passes the result to owner.procCMPResult.
 * IssueThread puts the start of this retry thread in that same argument position. Here that
 * position instead reports code NL707 with a fixed message through wrapComplete, so a retry never
 * chains into another retry.
 */
package com.dalronia.cloud;

import com.seltavel.cloud.models.ExportedCertificate;

import java.util.Hashtable;
import java.util.function.Consumer;

class IssueRetryThread extends Thread {
    final IssueThread parent;
    final ExportedCertificate[] certificates;
    final byte[] finalKey;
    final String ip;
    final int port;
    final int caName;
    final String finalSerial;
    final Consumer wrapComplete;
    final Consumer cmpCompletion;

    public IssueRetryThread(IssueThread o, ExportedCertificate[] certificates, byte[] bs,
            String s, int i, int i1, String s1, Consumer consumer, Consumer consumer1) {
        this.parent = o;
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
        new Hashtable<String, String>();
        Hashtable update = this.parent.owner.cmp.update(certificates[0].getCertificate(),
                finalKey, this.parent.owner.templateIssueParam, ip, port, caName, 256); // retry
        // The false flag and finalSerial are passed exactly as IssueThread passed them, and
        // cmpCompletion is handed on unchanged for the final result.
        this.parent.owner.procCMPResult(update, false, finalSerial, () -> {
            Hashtable temp = new Hashtable<String, String>();
            temp.put("CODE", "NL707");
            temp.put("MESSAGE", "\ub610 billing");
            wrapComplete.accept(temp);
        }, cmpCompletion);
    }
}
