/*
 * Runs a certificate import on a worker thread. It re-encrypts the first certificate's stored
 * private key under a hex-encoded temporary PIN, then sends an update through the owner's cmp.
 * When that returns CMP201, the owner's client is given cmp's resulting certificates and keys to
 * import. Other outcomes are reported by passing a result Hashtable to completion on the UI
 * thread.
 */
package com.dalronia.cloud;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSPkcs8Util;
import com.dalronia.securedata.SecureData;
import com.seltavel.cloud.models.ExportedCertificate;

import java.util.Hashtable;
import java.util.function.Consumer;

class ImportThread extends Thread {
    final KSCertificateManagerExt owner;
    final ExportedCertificate[] certificates;
    final byte[] tempPin;
    final Hashtable resultHashtable;
    final Consumer completion;
    final boolean isTest;
    /**
     * finalPin is passed unchanged to importCertificate, alongside the hex-encoded tempPin.
     */
    final byte[] finalPin;
    final Runnable onImportCommit;
    final Consumer onImportError;

    public ImportThread(KSCertificateManagerExt ext, ExportedCertificate[] certificates, byte[] bs,
            Hashtable hashtable, Consumer consumer, boolean z, byte[] bs1, Runnable runnable,
            Consumer consumer1) {
        this.owner = ext;
        this.certificates = certificates;
        this.tempPin = bs;
        this.resultHashtable = hashtable;
        this.completion = consumer;
        this.isTest = z;
        this.finalPin = bs1;
        this.onImportCommit = runnable;
        this.onImportError = consumer1;
    }

    @Override
    public void run() {
        KSPkcs8Util kSPkcs8Util = new KSPkcs8Util();
        try {
            // Re-encrypt the stored private key under the temporary PIN.
            byte[] oldPriKey = this.owner.secureData.getData(certificates[0].getKey());
            byte[] oldPwdData = this.owner.secureData
                    .getData(certificates[0].getSecret());
            byte[] newPwIndex = this.tempPin;
            // The new password is the uppercase hex text of tempPin, so bytes {0x0A, 0xFF} become
            // "0AFF". The same text is passed to update and importCertificate, so one password
            // opens the key at every step.
            byte[] resKey = kSPkcs8Util.changedPwdPrivateKey(oldPriKey, oldPwdData,
                    KSHex.encodeUpper(newPwIndex).getBytes());
            // This check runs after the key conversion, so a missing cmp still costs that work;
            // the reported result carries code CC319.
            if (this.owner.cmp == null) {
                this.resultHashtable.put("CODE", "CC319");
                this.resultHashtable.put("MESSAGE",
                        "Client \uac1d\uccb4\ub97c \uba3c\uc800 \ucd08\uae30\ud654 \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.");
                KSCertificateManagerExt.runOnUiThread(() -> {
                    this.completion.accept(this.resultHashtable);
                });
                return;
            }
            Hashtable update = this.owner.cmp.update(certificates[0].getCertificate(),
                    resKey, new SecureData(KSHex.encodeUpper(this.tempPin).getBytes()), 256,
                    this.isTest);
            // CMP201 is the only code that leads to import. completion is not called on that path;
            // the client receives onImportCommit and onImportError instead.
            if (update.get("CODE").equals("CMP201")) {
                this.owner.client.importCertificate(this.owner.cmp.cert, this.owner.cmp.key,
                        this.owner.cmp.kmcert, this.owner.cmp.kmkey,
                        KSHex.encodeUpper(this.tempPin).getBytes(), this.finalPin,
                        this.onImportCommit, this.onImportError);
                return;
            } else {
                KSCertificateManagerExt.runOnUiThread(() -> {
                    this.completion.accept(update);
                });
                return;
            }
        } catch (KSException kSException) {
            this.resultHashtable.put("CODE", "NL713");
            this.resultHashtable.put("MESSAGE", "invalid password");
            KSCertificateManagerExt.runOnUiThread(() -> {
                this.completion.accept(this.resultHashtable);
            });
            return;
        }
    }
}
