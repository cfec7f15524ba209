package com.dalronia.cloud;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSPkcs8Util;
import com.selvetra.ks.KSUtil;
import com.dalronia.securedata.ProtectedData;
import com.dalronia.securedata.SecureData;
import com.seltavel.cloud.Client;
import com.seltavel.cloud.CloudAPIException;
import com.seltavel.cloud.IncorrectPasscodeException;
import com.seltavel.cloud.UseAcceptanceCertException;
import com.seltavel.cloud.models.ExportedCertificate;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Cloud certificate operations keyed by identifier against the certs list. Lookups keep the last
 * matching entry. An unknown identifier fails with KSException(-4002), or NL709 in the map-based
 * methods. templateIssueParam links issue() to saveCloud().
 */
public class KSCertificateManagerExt {
    KSCmpExt cmp = null;
    public final Client client = new Client();
    ProtectedData templateIssueParam = null;

    public List<KSCertificateExt> certs = new ArrayList<>();
    SecureDataImpl secureData = new SecureDataImpl();

    /**
     * Checks the cloud PIN by fetching the certificate, then checks the password against the
     * fetched key. pin and password are cleared on every path.
     */
    public void selfUserVerify(final String identifier, final ProtectedData password, final ProtectedData pin, final Runnable completion, final Consumer<Exception> failure) {
        boolean finded = false;
        KSCertificateExt foundCert = null;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
                foundCert = item;
            }
        }

        if (!finded && foundCert == null) {
            pin.clear();
            password.clear();

            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        byte[] pinBytes;
        byte[] passwordBytes;
        try {
            pinBytes = pin.getData();
            passwordBytes = password.getData();
        } catch (KSException ksException) {
            pin.clear();
            password.clear();

            runOnUiThread(() -> failure.accept(ksException));

            return;
        }

        // The callback clears password before it verifies, so verification works from this clone,
        // which is wiped as soon as the result is known.
        final byte[] passwordCopy = passwordBytes.clone();
        // Acceptance certificates use getAcceptanceCert and the matching bill-trail call; all
        // others use getCertificate and setBillTrail.
        final boolean acceptance = foundCert.isAcceptance();

        final BiConsumer<ExportedCertificate[], Boolean> onCertificateReceived = (response, isAcceptance) -> {
            pin.clear();
            password.clear();

            // Only one identifier is requested, so only response[0] is read.
            final int result = new KSPkcs8Util().selfUserByteVerify(response[0].getCertificate(), secureData.getData(response[0].getKey()), passwordCopy, secureData.getData(response[0].getSecret()));
            KSUtil.removeBytes(passwordCopy);

            // 0 means the password matched. Any other value is reported as the KSException code.
            if (result == 0) {
                runOnUiThread(() -> completion.run());

                // Record the usage; its outcome is ignored
                if (!acceptance) {
                    client.setBillTrail(false, 0, identifier, 1, () -> {}, exception -> {});
                } else {
                    client.setBillTrailWithAcceptanceCert(false, 0, identifier, 1, () -> {}, exception -> {});
                }

                return;
            }

            runOnUiThread(() -> failure.accept(new KSException(result)));
        };

        final Consumer<Exception> onFailure = exception -> {
            pin.clear();
            password.clear();

            runOnUiThread(() -> failure.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
        } else {
            client.getAcceptanceCert(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
        }
    }

    /**
     * Acceptance certificates cannot be deleted. The biometric entry is removed before the cloud
     * delete runs, so it is gone even if that delete fails.
     */
    public void deleteCert(final String identifier, final Runnable completion, final Consumer<Exception> failure) {
        boolean finded = false;
        KSCertificateExt foundCert = null;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
                foundCert = item;
            }
        }

        if (!finded && foundCert == null) {
            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        if (foundCert.isAcceptance()) {
            runOnUiThread(() -> failure.accept(new UseAcceptanceCertException()));

            return;
        }

        if (BioSharedPreferences.getInstance().hasBio(identifier)) {
            BioSharedPreferences.getInstance().removeBio(identifier);
        }

        client.deleteCertificate(new String[]{identifier}, completion, failure);
    }

    /**
     * The PIN counts as correct when the fetched key decrypts to a non-null value.
     */
    public void checkPwd(final String identifier, final ProtectedData pin, final Runnable completion, final Consumer<Exception> failure) {
        boolean finded = false;
        KSCertificateExt foundCert = null;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
                foundCert = item;
            }
        }

        if (!finded && foundCert == null) {
            pin.clear();

            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        byte[] pinBytes = null;
        try {
            pinBytes = pin.getData();
        } catch (KSException ksException) {
            pin.clear();

            runOnUiThread(() -> failure.accept(ksException));

            return;
        }

        final BiConsumer<ExportedCertificate[], Boolean> onCertificateReceived = (response, isAcceptance) -> {
            // Decrypt private key
            final byte[] key = decryptPriKey(secureData.getData(response[0].getKey()), secureData.getData(response[0].getSecret()));
            // A key that fails to decrypt is reported as KSException(-1001).
            if (key == null) {
                runOnUiThread(() -> failure.accept(new KSException(-1001)));

                return;
            }

            completion.run();
        };

        final Consumer<Exception> onFailure = exception -> {
            pin.clear();

            runOnUiThread(() -> failure.accept(exception));
        };

        if (!foundCert.isAcceptance()) {
            client.getCertificate(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
        } else {
            client.getAcceptanceCert(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
        }
    }

    /**
     * Only the presence of the identifier is checked. Acceptance certificates are passed to
     * changePin as well.
     */
    public void changePwd(final String identifier, final ProtectedData oldPin, final ProtectedData newPin, final Runnable completion, final Consumer<Exception> failure) {
        boolean finded = false;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
            }
        }

        if (!finded) {
            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        byte[] pinBytes = null;
        byte[] newPinBytes = null;
        try {
            pinBytes = oldPin.getData();
            newPinBytes = newPin.getData();
        } catch (KSException ksException) {
            oldPin.clear();
            newPin.clear();

            runOnUiThread(() -> failure.accept(ksException));

            return;
        }

        // Both PINs are cleared before completion runs. completion is not posted through
        // runOnUiThread.
        final Runnable onSuccess = () -> {
            oldPin.clear();
            newPin.clear();

            completion.run();
        };

        final Consumer<Exception> onFailure = exception -> {
            oldPin.clear();
            newPin.clear();

            runOnUiThread(() -> failure.accept(exception));
        };

        client.changePin(new String[]{identifier}, pinBytes, newPinBytes, onSuccess, onFailure);
    }

    public void setUseUcpid(boolean useUcpid) {
        Client.setUseUcpid(useUcpid);
    }

    public void importCertificate(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, final ProtectedData password, final ProtectedData pin, final Runnable completion, final Consumer<Exception> failure) {
        try {
            final Runnable onSuccess = () -> {
                password.clear();
                pin.clear();

                completion.run();
            };

            final Consumer<Exception> onFailure = exception -> {
                password.clear();
                pin.clear();

                runOnUiThread(() -> failure.accept(exception));
            };

            // Arguments are evaluated left to right, so if password.getData throws, pin.getData is
            // never called. Either failure clears both and skips the client call.
            client.importCertificate(cert, key, kmCert, kmKey, password.getData(), pin.getData(), onSuccess, onFailure);
        } catch (KSException ksException) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(ksException));
        }
    }

    /**
     * The new password is validated locally before any network call. The exported result is
     * written with saveLocal, and a false return becomes KSException(-4003). completion and
     * failure are called directly, not through runOnUiThread.
     */
    public void exportCertificate(final String identifier, final ProtectedData pin, final ProtectedData password, final BiConsumer<ExportedCertificate[], Boolean> completion, final Consumer<Exception> failure) {
        boolean finded = false;
        KSCertificateExt foundCert = null;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
                foundCert = item;
            }
        }

        if (!finded && foundCert == null) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        if (foundCert.isAcceptance()) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(new UseAcceptanceCertException()));

            return;
        }

        // Validate the password the exported certificate will be stored with
        try {
            byte[] passwordBytes = password.getData();
            KSUtil.isValidPasswordEx(passwordBytes);
            KSUtil.removeBytes(passwordBytes);
        } catch (KSException ksException) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(ksException));

            return;
        }

        final BiConsumer<ExportedCertificate[], Boolean> onCertificateExported = (response, isAcceptance) -> {
            password.clear();
            pin.clear();

            if (saveLocal(response[0].getCertificate(), response[0].getKey(), response[0].getKmCertificate(), response[0].getKmKey())) {
                completion.accept(response, isAcceptance);

                return;
            }

            failure.accept(new KSException(-4003));
        };

        final Consumer<Exception> onFailure = exception -> {
            password.clear();
            pin.clear();

            failure.accept(exception);
        };

        // The data is read again for the export itself. Only the password was validated above, and
        // that copy is already wiped.
        try {
            client.exportCertificate(new String[]{identifier}, pin.getData(), password.getData(), onCertificateExported, onFailure);
        } catch (KSException ksException) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(ksException));
        }
    }

    /**
     * Issuing runs on a new thread. When cmp is null, the CC319 result is posted through
     * runOnUiThread. The issue result itself is passed to completion on the worker thread.
     */
    public void issue(String refNum, String authCode, int keySize, boolean isTest, Consumer<Hashtable<String, Object>> completion) {
        final Hashtable<String, Object> ret = new Hashtable<>();

        // 난수 생성
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        // The 16 random bytes become a 32-character uppercase hex password. Each call replaces
        // templateIssueParam, so saveCloud always uses the password from the most recent issue.
        templateIssueParam = new SecureData(KSHex.encodeUpper(randomBytes).getBytes());

        new Thread() {
            @Override
            public void run() {
                if (cmp == null) {
                    ret.put("CODE", "CC319");
                    ret.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");

                    runOnUiThread(() -> completion.accept(ret));

                    return;
                }

                // The separator is set on every issue call, before cmp.issue runs.
                cmp.setIssueCmpSeparator("SK_MC3_ISSUE");

                Hashtable<String, Object> result = cmp.issue(refNum, authCode, templateIssueParam, keySize, isTest);
                completion.accept(result);
            }
        }.start();
    }

    /**
     * Returns false while cmp has not been initialized.
     */
    public boolean isRealServer() {
        // The field is read once so that the null check and the call both use the same reference.
        KSCmpExt cmp = this.cmp;
        if (cmp == null) {
            return false;
        }

        return cmp.isRealServer();
    }

    /**
     * Reports outcomes as CODE/MESSAGE maps, never through exceptions. Acceptance certificates
     * yield CC317, and a successful renewal and import yields CMP201.
     */
    @Deprecated
    public void update(final String identifier, final ProtectedData pin, final boolean isTest, final Consumer<Hashtable<String, Object>> completion) {
        final Hashtable<String, Object> ret = new Hashtable<>();

        boolean found = false;
        KSCertificateExt temp = null;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(identifier)) {
                found = true;
                temp = cert;
            }
        }

        if (!found) {
            ret.put("CODE", "NL709");
            ret.put("MESSAGE", "not cloud cert");

            pin.clear();

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        if (temp != null && temp.isAcceptance()) {
            ret.put("CODE", "CC317");
            ret.put("MESSAGE", "수임 인증서는 사용할 수 없습니다.");

            pin.clear();

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        // 난수 생성
        byte[] randomBytes = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randomBytes);

        byte[] pinBytes;
        try {
            pinBytes = pin.getData();
        } catch (KSException ksException) {
            ret.put("CODE", "NL710");
            ret.put("MESSAGE", "decrypt pin (secure data)");

            pin.clear();

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        BiConsumer<ExportedCertificate[], Boolean> onCertificateReceived = (response, isAcceptance) -> {
            Runnable onImported = () -> {
                pin.clear();

                ret.put("CODE", "CMP201");
                ret.put("MESSAGE", "인증서 갱신이 성공하였습니다.");

                runOnUiThread(() -> completion.accept(ret));
            };

            Consumer<Exception> onImportProblem = exception -> {
                pin.clear();

                ret.put("CODE", "NL714");
                ret.put("MESSAGE", "import cloud cert fail");

                runOnUiThread(() -> completion.accept(ret));
            };

            new Thread() {
                @Override
                public void run() {
                    // Renew with the current certificate; the renewed key is protected by the random bytes
                    byte[] priKey = decryptPriKey(secureData.getData(response[0].getKey()), secureData.getData(response[0].getSecret()));
                    Hashtable<String, Object> result = cmp.update(response[0].getCertificate(), priKey, randomBytes, isTest);

                    // Renewal success is judged by cmp.cert and cmp.key being set, not by the
                    // result code. On failure, whatever result holds is merged into ret and
                    // returned.
                    if (cmp.cert == null || cmp.key == null) {
                        if (result != null) {
                            ret.putAll(result);
                        }

                        runOnUiThread(() -> completion.accept(ret));

                        return;
                    }

                    // randomBytes, which protected the renewed key, is reused as the import
                    // password. pinBytes becomes the cloud PIN.
                    client.importCertificate(cmp.cert, cmp.key, cmp.kmcert, cmp.kmkey, randomBytes, pinBytes, onImported, onImportProblem);
                }
            }.start();
        };

        // IncorrectPasscodeException maps to NL711. CloudAPIException code 5180 maps to NL715, and
        // other cloud codes map to NL716 with the code in the message. Anything else maps to NL717
        // with the exception class name.
        Consumer<Exception> onFailure = exception -> {
            pin.clear();

            if (exception instanceof IncorrectPasscodeException) {
                ret.put("CODE", "NL711");
                ret.put("MESSAGE", "invalid pin");
            } else if (exception instanceof CloudAPIException) {
                CloudAPIException cloudException = (CloudAPIException) exception;

                if (cloudException.getCode() == 5180) {
                    ret.put("CODE", "NL715");
                    ret.put("MESSAGE", "pin is locked");
                } else {
                    ret.put("CODE", "NL716");
                    ret.put("MESSAGE", "cloud error[" + cloudException.getCode() + "]");
                }
            } else {
                ret.put("CODE", "NL717");
                ret.put("MESSAGE", "exception [" + exception.getClass().getName() + "]");
            }

            runOnUiThread(() -> completion.accept(ret));
        };

        client.getCertificate(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
    }

    /**
     * cmp is checked before the identifier lookup, so CC319 takes priority over NL709.
     */
    public void revoke(final String identifier, final ProtectedData pin, final boolean isTest, final Consumer<Hashtable<String, Object>> completion) {
        final Hashtable<String, Object> ret = new Hashtable<>();

        if (cmp == null) {
            ret.put("CODE", "CC319");
            ret.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        boolean found = false;
        KSCertificateExt temp = null;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(identifier)) {
                found = true;
                temp = cert;
            }
        }

        if (!found) {
            pin.clear();

            ret.put("CODE", "NL709");
            ret.put("MESSAGE", "not cloud cert");

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        if (temp != null && temp.isAcceptance()) {
            ret.put("CODE", "CC317");
            ret.put("MESSAGE", "수임 인증서는 사용할 수 없습니다.");

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        byte[] pinBytes;
        try {
            pinBytes = pin.getData();
        } catch (KSException ksException) {
            pin.clear();

            ret.put("CODE", "NL710");
            ret.put("MESSAGE", "pwd error");

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        final BiConsumer<ExportedCertificate[], Boolean> onCertificateReceived = (response, isAcceptance) -> {
            pin.clear();

            Runnable onDeleted = () -> {
                ret.put("CODE", "CMP202");
                ret.put("MESSAGE", "인증서가 폐기되었습니다.");

                runOnUiThread(() -> completion.accept(ret));
            };

            Consumer<Exception> onDeleteProblem = exception -> {
                ret.put("CODE", "NL712");
                ret.put("MESSAGE", "delete cloud cert fail");

                runOnUiThread(() -> completion.accept(ret));
            };

            new Thread() {
                @Override
                public void run() {
                    // Revoke at the CA first, then remove the certificate from the cloud
                    byte[] priKey = decryptPriKey(secureData.getData(response[0].getKey()), secureData.getData(response[0].getSecret()));
                    Hashtable<String, Object> result = cmp.revoke(response[0].getCertificate(), priKey, isTest);

                    // Only a CMP202 result goes on to remove the cloud copy. Any other CA result
                    // is returned unchanged, and the certificate stays in the cloud.
                    if (!"CMP202".equals(result.get("CODE"))) {
                        runOnUiThread(() -> completion.accept(result));

                        return;
                    }

                    client.deleteCertificate(new String[]{identifier}, onDeleted, onDeleteProblem);
                }
            }.start();
        };

        // Same error mapping as in update.
        Consumer<Exception> onFailure = exception -> {
            pin.clear();

            if (exception instanceof IncorrectPasscodeException) {
                ret.put("CODE", "NL711");
                ret.put("MESSAGE", "invalid pin");
            } else if (exception instanceof CloudAPIException) {
                CloudAPIException cloudException = (CloudAPIException) exception;

                if (cloudException.getCode() == 5180) {
                    ret.put("CODE", "NL715");
                    ret.put("MESSAGE", "pin is locked");
                } else {
                    ret.put("CODE", "NL716");
                    ret.put("MESSAGE", "cloud error[" + cloudException.getCode() + "]");
                }
            } else {
                ret.put("CODE", "NL717");
                ret.put("MESSAGE", "exception [" + exception.getClass().getName() + "]");
            }

            runOnUiThread(() -> completion.accept(ret));
        };

        client.getCertificate(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
    }

    /**
     * Imports the last issued certificate, protected by the random password that the latest
     * issue() call stored in templateIssueParam.
     */
    public void saveCloud(ProtectedData pin, Runnable completion, Consumer<Exception> failure) {
        saveCloud(templateIssueParam, pin, completion, failure);
    }

    /**
     * Requires an initialized cmp that holds an issued cert and key.
     */
    private void saveCloud(final ProtectedData password, final ProtectedData pin, final Runnable completion, final Consumer<Exception> failure) {
        KSCmpExt cmp = this.cmp;
        if (cmp == null) {
            runOnUiThread(() -> failure.accept(new KSException("Client 객체를 먼저 초기화 후 다시 시도해주세요.")));

            return;
        }

        if (cmp.cert != null && cmp.key != null) {
            final Runnable onSuccess = () -> {
                pin.clear();

                runOnUiThread(completion);
            };

            final Consumer<Exception> onFailure = exception -> {
                pin.clear();

                runOnUiThread(() -> failure.accept(exception));
            };

            // Hand over copies of the issued certificate and keys
            byte[] cert = this.cmp.cert;
            byte[] certCopy = new byte[cert.length];
            System.arraycopy(cert, 0, certCopy, 0, cert.length);

            byte[] key = this.cmp.key;
            byte[] keyCopy = new byte[key.length];
            System.arraycopy(key, 0, keyCopy, 0, key.length);

            KSCmpExt issuedCmp = this.cmp;
            byte[] kmcert = issuedCmp.kmcert;
            byte[] kmCertCopy;
            byte[] kmKeyCopy;
            // The km certificate and km key are passed together or not at all. If either is
            // missing, both are passed as null.
            if (kmcert != null && issuedCmp.kmkey != null) {
                kmCertCopy = new byte[kmcert.length];
                System.arraycopy(kmcert, 0, kmCertCopy, 0, kmcert.length);

                byte[] kmkey = this.cmp.kmkey;
                kmKeyCopy = new byte[kmkey.length];
                System.arraycopy(kmkey, 0, kmKeyCopy, 0, kmkey.length);
            } else {
                kmCertCopy = null;
                kmKeyCopy = null;
            }

            // importCertificate clears password on every outcome, and here password is
            // templateIssueParam, so one issued template serves a single import attempt; call
            // issue() again before another.
            importCertificate(certCopy, keyCopy, kmCertCopy, kmKeyCopy, password, pin, onSuccess, onFailure);

            return;
        }

        // On this path pin is cleared but the template password is not, so a later call can still
        // use it. failure is called directly here, not through runOnUiThread.
        pin.clear();

        failure.accept(new KSException("인증서 발급을 먼저 진행해주세요."));
    }
}
