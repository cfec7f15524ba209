package com.dalronia.cloud;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSNative;
import com.selvetra.ks.KSPkcs8Util;
import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.Client;
import com.seltavel.cloud.models.ExportedCertificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Signs data with certificates held by the cloud Client. Every public operation has the same
 * shape: find the certificate in certs by id, read the protected key data, ask the client for the
 * certificate, then do the work inside the callback. Results and errors are always handed back
 * through runOnUiThread and are never returned.
 */
public class KSCertificateManagerExt {
    public final Client client = new Client();
    /**
     * Entries are matched by getId(), and entries whose id is null are never matched.
     */
    public List<KSCertificateExt> certs = new ArrayList<>();
    /**
     * The same instance is passed to the client and is later used to read the exported key and
     * secret through getData.
     */
    SecureDataImpl secureData = new SecureDataImpl();

    /**
     * Signs one precomputed hash. On success, completion gets the trimmed signature once. Every
     * failure path has cleared priKeyProtected by the time errorHandler is called, and
     * errorHandler is called once.
     */
    public void CMSSignHashWithSigningTime(
            String identifier,
            byte[] hash,
            ProtectedData priKeyProtected,
            Consumer<byte[]> completion,
            Consumer<Exception> errorHandler) {
        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        // The loop does not stop at the first match, so with duplicate ids the last matching entry
        // is used.
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        // The two flags are set together, so this is true exactly when no entry matched, and the
        // caller gets error -4002.
        if (!containedHandle && certEx == null) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] priKeyData;
        try {
            priKeyData = priKeyProtected.getData();
        } catch (KSException e) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        // Acceptance certificates use a separate fetch and billing call. The flag is read once
        // here so the callback and the dispatch below agree.
        boolean isCertAcceptance = certEx.isAcceptance();
        // Used for the client's failure path. The protected key is cleared before the error is
        // posted.
        Consumer<Exception> failure = e -> {
            priKeyProtected.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            // The protected key is cleared as soon as the client answers and before any
            // decryption, so it is cleared on the success path as well as on failure.
            priKeyProtected.clear();
            // Only the first exported certificate is used, and the status flag is ignored.
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            // A null result is reported as -1001.
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            // The native call writes into this buffer, which has 4096 bytes of room beyond the
            // input length. For example, a 32-byte hash gives a 4128-byte buffer. A negative
            // return is a failure (-1101); otherwise it is the number of bytes written.
            byte[] signData = new byte[hash.length + 4096];
            int signLen = KSNative.getInstance().CMSSignHashWithSigningTime(signData, hash, cert[0].getCertificate(), priBytes);
            if (signLen < 0) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                return;
            }
            byte[] sign = new byte[signLen];
            System.arraycopy(signData, 0, sign, 0, signLen);
            // The result is posted before the billing call, so a slow or failing trail request
            // never delays the signature. Both trail callbacks are empty, so trail outcomes are
            // dropped.
            runOnUiThread(() -> completion.accept(sign));
            // 거래이력 로깅
            if (!isCertAcceptance) {
                // One signature is billed per call here.
                client.setBillTrail(false, 0, identifier, 1,  () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, 1, () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
        };

        // The fetch is asynchronous, and this method returns before any callback runs.
        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        }
    }

    /**
     * Signs each hash in the vector with the same certificate and key, then reports the issuer
     * organization together with the signatures.
     */
    public void CMSMultiSignHashWithSigningTime(
            String identifier,
            Vector<byte[]> hash,
            ProtectedData priKeyProtected,
            BiConsumer<String, Vector<byte[]>> completion,
            Consumer<Exception> errorHandler) {
        // Created once per method call. The callback only appends to it and hands it to
        // completion.
        Vector<byte[]> mockSign = new Vector<>();

        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] priKeyData;
        try {
            priKeyData = priKeyProtected.getData();
        } catch (KSException e) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            priKeyProtected.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            priKeyProtected.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            // Parsed before any hash is signed, so a certificate that cannot be read (-213) stops
            // the batch before any signature is made.
            KSCertificate ksCertificate = null;
            try {
                ksCertificate = new KSCertificate(cert[0].getCertificate(), "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> errorHandler.accept(new KSException(-213)));
                return;
            }
            // Per-entry failures do not stop the loop. A null entry posts -4001, and a negative
            // native result posts -1101; then signing goes on. So errorHandler can fire several
            // times and completion still runs afterwards. The vector it gets can be shorter than
            // hash, and its positions then no longer match the input.
            for (byte[] eachHash : hash) {
                if (eachHash == null) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-4001)));
                    continue;
                }
                byte[] signData = new byte[eachHash.length + 4096];
                int signLen = KSNative.getInstance().CMSSignHashWithSigningTime(signData, eachHash, cert[0].getCertificate(), priBytes);
                if (signLen < 0) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                    continue;
                }
                byte[] sign = new byte[signLen];
                System.arraycopy(signData, 0, sign, 0, signLen);
                mockSign.add(sign);
            }
            // 거래이력 로깅
            if (!isCertAcceptance) {
                // The count is hash.size(), which includes any entries skipped above.
                client.setBillTrail(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
            String issuerOrg = ksCertificate.getIssuerOrg();
            // Completion runs even when hash is empty, and it then receives an empty vector.
            runOnUiThread(() -> completion.accept(issuerOrg, mockSign));
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        }
    }

    /**
     * Same flow as CMSSignHashWithSigningTime, but the input goes to the native
     * CMSSignWithSigningTime together with format.
     */
    public void CMSSignWithSigningTime(
            String identifier,
            byte[] hash,
            ProtectedData priKeyProtected,
            String format,
            Consumer<byte[]> completion,
            Consumer<Exception> errorHandler) {
        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] priKeyData;
        try {
            priKeyData = priKeyProtected.getData();
        } catch (KSException e) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            priKeyProtected.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            priKeyProtected.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            byte[] signData = new byte[hash.length + 4096];
            // format.getBytes() encodes with the platform default charset.
            int signLen = KSNative.getInstance().CMSSignWithSigningTime(signData, hash, cert[0].getCertificate(), priBytes, format.getBytes());
            if (signLen < 0) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                return;
            }
            byte[] sign = new byte[signLen];
            System.arraycopy(signData, 0, sign, 0, signLen);
            runOnUiThread(() -> completion.accept(sign));
            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, 1,  () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, 1, () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        }

    }

    /**
     * Batch form of CMSSignWithSigningTime. It follows the same skip-and-continue rules as
     * CMSMultiSignHashWithSigningTime.
     */
    public void CMSMultiSignWithSigningTime(
            String identifier,
            Vector<byte[]> hash,
            ProtectedData priKeyProtected,
            String format,
            BiConsumer<String, Vector<byte[]>> completion,
            Consumer<Exception> errorHandler) {
        Vector<byte[]> mockSign = new Vector<>();

        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] priKeyData;
        try {
            priKeyData = priKeyProtected.getData();
        } catch (KSException e) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            priKeyProtected.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            priKeyProtected.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            KSCertificate ksCertificate = null;
            try {
                ksCertificate = new KSCertificate(cert[0].getCertificate(), "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> errorHandler.accept(new KSException(-213)));
                return;
            }
            for (byte[] eachHash : hash) {
                if (eachHash == null) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-4001)));
                    continue;
                }
                byte[] signData = new byte[eachHash.length + 4096];
                // format is converted again for every entry, using the platform default charset.
                int signLen = KSNative.getInstance().CMSSignWithSigningTime(signData, eachHash, cert[0].getCertificate(), priBytes, format.getBytes());
                if (signLen < 0) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                    continue;
                }
                byte[] sign = new byte[signLen];
                System.arraycopy(signData, 0, sign, 0, signLen);
                mockSign.add(sign);
            }
            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
            String issuerOrg = ksCertificate.getIssuerOrg();
            runOnUiThread(() -> completion.accept(issuerOrg, mockSign));
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        }
    }

    /**
     * Same flow and output as CMSMultiSignWithSigningTime, except that the result vector is
     * created inside the callback, so each callback run starts with an empty vector.
     */
    public void MydataSign(
            String identifier,
            Vector<byte[]> hash,
            ProtectedData priKeyProtected,
            String format,
            BiConsumer<String, Vector<byte[]>> completion,
            Consumer<Exception> errorHandler) {

        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] priKeyData;
        try {
            priKeyData = priKeyProtected.getData();
        } catch (KSException e) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            priKeyProtected.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            priKeyProtected.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }

            Vector<byte[]> sign = new Vector<>();
            KSCertificate ksCertificate = null;
            try {
                ksCertificate = new KSCertificate(cert[0].getCertificate(), "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> errorHandler.accept(new KSException(-213)));
                return;
            }
            for (byte[] eachHash : hash) {
                if (eachHash == null) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-4001)));
                    continue;
                }
                byte[] signData = new byte[eachHash.length + 4096];
                int signLen = KSNative.getInstance().CMSSignWithSigningTime(signData, eachHash, cert[0].getCertificate(), priBytes, format.getBytes());
                if (signLen < 0) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                    continue;
                }
                byte[] eachSign = new byte[signLen];
                System.arraycopy(signData, 0, eachSign, 0, signLen);
                sign.add(eachSign);
            }
            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
            String issuerOrg = ksCertificate.getIssuerOrg();
            runOnUiThread(() -> completion.accept(issuerOrg, sign));
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        }

    }

    /**
     * Hands back the random value taken from the private key data instead of signing. Billing
     * still records one use.
     */
    public void getRandom(
            String identifier,
            ProtectedData priKeyProtected,
            Consumer<byte[]> completion,
            Consumer<Exception> errorHandler) {

        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] priKeyData;
        try {
            priKeyData = priKeyProtected.getData();
        } catch (KSException e) {
            priKeyProtected.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            priKeyProtected.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 개인키의 랜덤값 추출
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            priKeyProtected.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            // KSPkcs8Util reads the value straight from the key and secret, and decryptPriKey is
            // not called on this path.
            byte[] priBytes = new KSPkcs8Util().getRandom(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            // rand is a fresh array, separate from priBytes, so the caller holds its own copy.
            byte[] copy = priBytes.clone();
            byte[] rand = new byte[copy.length];
            System.arraycopy(copy, 0, rand, 0, copy.length);
            runOnUiThread(() -> completion.accept(rand));

            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, 1,  () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, 1, () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    priKeyData,
                    secureData,
                    certificatConsumer,
                    failure);
        }

    }
}
