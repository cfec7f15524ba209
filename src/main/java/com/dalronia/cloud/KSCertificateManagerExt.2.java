package com.dalronia.cloud;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSNative;
import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.Client;
import com.seltavel.cloud.models.ExportedCertificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Signs data with a certificate fetched through the cloud client, chosen by matching p12FilePath
 * against the ids in certs. Results and errors are passed to the handlers through runOnUiThread,
 * and the password is cleared before either handler is reached.
 */
public class KSCertificateManagerExt {
    public final Client client = new Client();
    public List<KSCertificateExt> certs = new ArrayList<>();

    SecureDataImpl secureData = new SecureDataImpl();

    public void CMSMultiSign(
            String p12FilePath,
            Vector<byte[]> vData,
            ProtectedData password,
            BiConsumer<String, Vector<byte[]>> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        Vector<byte[]> signData = new Vector<>();

        KSCertificateExt filteredCert = null;
        boolean b = false;
        // The loop does not break, so if several entries share the id, the last one wins.
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(p12FilePath)) {
                filteredCert = it;
                b = true;
            }
        }
        // b and filteredCert are only ever set together, so this holds exactly when no entry
        // matched. The password is cleared before the failure is reported.
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            // If the password cannot be read, it is still cleared before the exception is passed
            // on.
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        // Read before the asynchronous request, so the callbacks use the flag of the entry matched
        // above.
        boolean acceptance = filteredCert.isAcceptance();
        // Runs once the client has returned the certificate. The parameter certs shadows the certs
        // field. Only the first exported certificate is used, because a single id is requested
        // below. pwd was read before the request, so the ProtectedData can be cleared first thing
        // here.
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();
            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }
            byte[] cert = certs[0].getCertificate();

            KSCertificate ksCert = null;
            try {
                ksCert = new KSCertificate(cert, "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> failedHandler.accept(new KSException(-213)));
            }

            for (byte[] it : vData) {
                if (it == null) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-4001)));
                }

                // The output buffer is the input length plus 4096 bytes of headroom for what the
                // native signer adds. For example, a 100-byte item gets a 4196-byte buffer.
                byte out[] = new byte[it.length + 4096];
                int cmsSignLen = KSNative.getInstance().CMSSign(out, it, cert, priKey);
                if (cmsSignLen < 0) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                    // A failed item is skipped. failedHandler is posted for it, but the loop goes
                    // on, so signData can hold fewer entries than vData and completionHandler is
                    // still posted at the end.
                    continue;
                }
                // The native call returns the number of bytes written. Only that many are copied,
                // so a 1500-byte result in a 4196-byte buffer becomes a 1500-byte array.
                byte[] data = new byte[cmsSignLen];
                System.arraycopy(out, 0, data, 0, cmsSignLen);
                signData.add(data);
            }

            if (!acceptance) {
                // The count passed is vData.size(), not the number of signatures produced. Both
                // callbacks are empty, so the outcome of this call does not change what the
                // handlers receive.
                client.setBillTrail(false, 0, p12FilePath, vData.size(), () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, p12FilePath, vData.size(), () -> {}, e -> {});
            }

            // The issuer organisation of the signing certificate is reported together with the
            // signatures.
            String signCert = ksCert.getIssuerOrg();
            runOnUiThread(() -> completionHandler.accept(signCert, signData));
        };
        // Shared failure path for the certificate request; it clears the password the same way
        // signFunc does.
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        // The acceptance flag chooses which client call fetches the certificate; both calls
        // deliver to the same signFunc and error.
        if (!acceptance) {
            client.getCertificate(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * Signs one buffer with BriefSign using the certificate whose id equals p12FilePath, and
     * passes the exact-length signature to completionHandler.
     */
    public void briefSign(
            String p12FilePath,
            byte []vData,
            ProtectedData password,
            Consumer<byte []> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(p12FilePath)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();

            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }

            // Same sizing rule as the multi-sign methods: input length plus 4096 bytes.
            byte []out = new byte[vData.length + 4096];
            int cmsSignLen = KSNative.getInstance().BriefSign(out, vData, certs[0].getCertificate(), priKey, 20);
            if (cmsSignLen < 0) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                return;
            }

            byte[] data = new byte[cmsSignLen];
            System.arraycopy(out, 0, data, 0, cmsSignLen);
            // The result is posted before the trail is recorded; koscomCMSSign records the trail
            // first.
            runOnUiThread(() -> completionHandler.accept(data));

            if (!acceptance) {
                // A single signature is counted as 1.
                client.setBillTrail(false, 0, p12FilePath, 1, () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, p12FilePath, 1, () -> {}, e -> {});
            }
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * Like CMSMultiSign, but each item is signed with BriefSign. Failed items are skipped in the
     * same way, so data can be shorter than vData.
     */
    public void briefMultiSign(
            String p12FilePath,
            Vector<byte[]> vData,
            ProtectedData password,
            BiConsumer<String, Vector<byte[]>> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        Vector<byte []> data = new Vector<>();

        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(p12FilePath)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();
            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }
            byte[] cert = certs[0].getCertificate();

            KSCertificate ksCert = null;
            try {
                ksCert = new KSCertificate(cert, "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> failedHandler.accept(new KSException(-213)));
            }

            for (byte[] vDatum : vData) {
                if (vDatum == null) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-4001)));
                }

                // Each item gets its own buffer sized to that item plus 4096 bytes.
                byte out[] = new byte[vDatum.length + 4096];
                int cmsSignLen = KSNative.getInstance().BriefSign(out, vDatum, cert, priKey,20);
                if (cmsSignLen < 0) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                    continue;
                }

                byte[] d = new byte[cmsSignLen];
                System.arraycopy(out, 0, d, 0, cmsSignLen);
                data.add(d);
            }

            if (!acceptance) {
                // Counts every input item, including any that failed to sign.
                client.setBillTrail(false, 0, p12FilePath, vData.size(), () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, p12FilePath, vData.size(), () -> {}, e -> {});
            }

            String signCert = ksCert.getIssuerOrg();
            runOnUiThread(() -> completionHandler.accept(signCert, data));
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * Signs one buffer with KoscomSign using the certificate whose id equals p12FilePath.
     */
    public void koscomCMSSign(
            String p12FilePath,
            byte []vData,
            ProtectedData password,
            Consumer<byte []> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(p12FilePath)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();

            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }

            byte []out = new byte[vData.length + 4096];
            int cmsSignLen = KSNative.getInstance().KoscomSign(out, vData, certs[0].getCertificate(), priKey);
            if (cmsSignLen < 0) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                return;
            }

            // Unlike the other single-sign methods, the trail is recorded before the result is
            // copied and posted.
            if (!acceptance) {
                client.setBillTrail(false, 0, p12FilePath, 1, () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, p12FilePath, 1, () -> {}, e -> {});
            }
            // Trims the buffer to the length returned by KoscomSign.
            byte[] data = new byte[cmsSignLen];
            System.arraycopy(out, 0, data, 0, cmsSignLen);
            runOnUiThread(() -> completionHandler.accept(data));
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * Like CMSMultiSign, but each item is signed with KoscomSign. Items whose signing fails are
     * left out of signData.
     */
    public void koscomCMSMultiSign(
            String p12FilePath,
            Vector<byte[]> vData,
            ProtectedData password,
            BiConsumer<String, Vector<byte[]>> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        Vector<byte[]> signData = new Vector<>();

        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(p12FilePath)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();
            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }
            byte[] cert = certs[0].getCertificate();

            KSCertificate ksCert = null;
            try {
                ksCert = new KSCertificate(cert, "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> failedHandler.accept(new KSException(-213)));
            }

            for (byte[] vDatum : vData) {
                if (vDatum == null) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-4001)));
                }

                byte out[] = new byte[vDatum.length + 4096];
                int cmsSignLen = KSNative.getInstance().KoscomSign(out, vDatum, cert, priKey);
                if (cmsSignLen < 0) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                    continue;
                }

                byte[] data = new byte[cmsSignLen];
                System.arraycopy(out, 0, data, 0, cmsSignLen);
                signData.add(data);
            }

            if (!acceptance) {
                // Counts vData.size() items regardless of how many signatures succeeded.
                client.setBillTrail(false, 0, p12FilePath, vData.size(), () -> {
                }, e -> {
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, p12FilePath, vData.size(), () -> {
                }, e -> {
                });
            }

            String signCert = ksCert.getIssuerOrg();
            runOnUiThread(() -> completionHandler.accept(signCert, signData));
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * Signs one buffer with KoscomBriefSign using the certificate whose id equals p12FilePath. The
     * result is posted before the trail is recorded.
     */
    public void koscomBriefSign(
            String p12FilePath,
            byte []vData,
            ProtectedData password,
            Consumer<byte []> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(p12FilePath)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();

            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }

            // Input length plus 4096 bytes; only the length returned below is kept.
            byte []out = new byte[vData.length + 4096];
            int cmsSignLen = KSNative.getInstance().KoscomBriefSign(out, vData, certs[0].getCertificate(), priKey);
            if (cmsSignLen < 0) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                return;
            }

            byte[] data = new byte[cmsSignLen];
            System.arraycopy(out, 0, data, 0, cmsSignLen);
            runOnUiThread(() -> completionHandler.accept(data));

            if (!acceptance) {
                client.setBillTrail(false, 0, p12FilePath, 1, () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, p12FilePath, 1, () -> {}, e -> {});
            }
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{p12FilePath}, pwd, secureData, signFunc, error);
        }
    }
}
