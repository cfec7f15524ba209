package com.dalronia.cloud;

import android.content.Context;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.dalronia.securedata.ProtectedData;
import com.dalronia.securedata.SecureData;
import com.seltavel.cloud.Client;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Issues and renews certificates through cmp and stores them in the app or, via client, in the
 * cloud. Every outcome reaches the caller as a Hashtable with CODE and MESSAGE, usually delivered
 * through runOnUiThread.
 */
public class KSCertificateManagerExt {
    KSCmpExt cmp = null;
    public final Client client = new Client();
    ProtectedData templateIssueParam = null;

    private Context c = null;

    public boolean checkDDay = false; // 기본값 false

    private String opp = null;
    AtomicReference<String> opcParam = new AtomicReference<>(null);
    private Delegate delegateRef = null;

    public enum RenewalType { RENEW, CONVERSION_RENEW }
    public enum Status { SWITCH_ISSUE, SWITCH_UPDATE }
    public enum CodeType { NUMBER, QWERTY }
    /**
     * Both cmp.cert and cmp.key must be set, even though only the certificate is returned. The
     * array is returned as held, not copied.
     */
    public byte[] getIssuedCert() throws KSException {
        if (cmp == null) throw new KSException("Client 객체를 먼저 초기화 후 다시 시도해주세요.");
        if (cmp.cert == null || cmp.key == null) throw new KSException("인증서 발급을 먼저 진행해주세요.");
        return cmp.cert;
    }

    /**
     * Called from every completion path, so cmp state and the random template value do not survive
     * into the next request.
     */
    public void cmpClear() {
        if (cmp != null) cmp.clearCert();
        if (templateIssueParam != null) templateIssueParam.clear();
    }
    /**
     * The KM pair is used only when both kmCert and kmKey are non-null; otherwise only the signing
     * pair is saved.
     */
    private boolean saveLocal(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey) {
        return ((kmCert != null) && (kmKey != null)) ? KSCertificateManager.saveCertAndKey(cert, key, kmCert, kmKey, c) : KSCertificateManager.saveCertAndKey(cert, key, c);
    }
    // 발급된 인증서를 Local에 저장하는 함수
    public boolean saveLocal() {
        if (cmp == null) return false;
        if (cmp.cert == null || cmp.key == null) return false; // 저장할 인증서나 키 쌍이 없으면 실패 처리

        // cmp.hasKM decides which overload is used; the KM fields are not null-checked here.
        if (cmp.hasKM) return KSCertificateManager.saveCertAndKey(cmp.cert, cmp.key, cmp.kmcert, cmp.kmkey, c);
        else return KSCertificateManager.saveCertAndKey(cmp.cert, cmp.key, c);
    }
    public boolean deleteLocal() {
        if (cmp == null) return false;
        if (cmp.cert == null || cmp.key == null) return false;

        if (cmp.hasKM) return KSCertificateManager.deleteCertAndKey(cmp.cert, cmp.key, cmp.kmcert, cmp.kmkey, c);
        else return KSCertificateManager.deleteCertAndKey(cmp.cert, cmp.key, c);
    }
    /**
     * Only CODE "-4100" with a MESSAGE starting SKM_CA_0001 or SKM_CA_0002 leads to the billing
     * prompt. Every other result goes to completion unchanged, on the current thread. CODE must be
     * a String; MESSAGE is read only for "-4100".
     */
    final void procCMPResult(Hashtable<String, Object> cmpResult,
                             boolean isIssue, String refNum,
                             Runnable onProcessor,
                             Consumer<Hashtable<String, Object>> completion) {
        String cmpCode = (String) cmpResult.get("CODE");

        if (cmpCode.equalsIgnoreCase("-4100")) {
            String cmpMsg = (String) cmpResult.get("MESSAGE");

            if (cmpMsg.startsWith("SKM_CA_0001") || cmpMsg.startsWith("SKM_CA_0002")) {
                // opp is set only when the message contains SK_MC; otherwise it keeps its value
                // from an earlier call.
                if (cmpMsg.contains("SK_MC")) opp = "SK_MC";

                // Confirming the bill runs onProcessor. Cancelling it yields CC303 on the UI
                // thread.
                runOnUiThread(() -> delegateRef.doBill(
                        new BillInfo(isIssue, opcParam.get(), refNum, opp, ""),
                        () -> onProcessor.run(),
                        () -> {
                            Hashtable<String, Object> ret = new Hashtable<>();
                            ret.put("CODE", "CC303");
                            ret.put("MESSAGE", "빌링을 취소하였습니다.");
                            runOnUiThread(() -> completion.accept(ret));
                        },
                        isRealServer()));
            } else completion.accept(cmpResult);
        } else completion.accept(cmpResult);
    }

    @Deprecated
    public void issueLocal(String refNum,
                           String acceptCode,
                           int keySize,
                           boolean isTest,
                           Consumer<Hashtable<String, Object>> completion) {
        String ip;
        // isTest only selects the host; port, timeout and keyUsage are fixed.
        if (isTest) ip = "203.0.113.11";
        else ip = "203.0.113.12";
        int port = 4099;
        int timeout = 300;
        int keyUsage = 1;
        issueLocal(refNum, acceptCode, ip, port, timeout, keySize, keyUsage, completion);
    }
    @Deprecated
    public void issueLocal(final String refNum,
                           final String authCode,
                           String host,
                           final int port,
                           final int timeout,
                           final int keySize,
                           final int keyUsage,
                           final Consumer<Hashtable<String, Object>> completion) {

        // Held in AtomicReferences so the lambdas and worker threads below can share and update
        // them.
        AtomicReference<CodeType> codeType = new AtomicReference<>();
        AtomicReference<ProtectedData> protectedData = new AtomicReference<>();

        // Reset so a "CL4" from an earlier cloud flow is not passed into BillInfo.
        opcParam.set(null);

        if (cmp == null) {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC319");
            ret.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");
            runOnUiThread(() -> completion.accept(ret));
            return;
        }

        cmp.setIssueCmpSeparator("SK_MC_ISSUE");

        // CERT is built from cmp.cert before cmpClear() runs, because cmpClear() clears cmp. The
        // entered code is wiped before the result is delivered.
        Consumer<Hashtable<String, Object>> complete = (ret) -> {
            if (protectedData.get() != null) protectedData.get().clear();

            if(cmp.cert != null) {
                try {
                    ret.put("CERT", new KSCertificateExt(new KSCertificate(cmp.cert, "")));
                } catch (KSException e) {
                    e.printStackTrace();
                }
            }

            cmpClear();

            runOnUiThread(() -> completion.accept(ret));
        };

        // Without a delegate, no code can be requested, and completion is never called.
        if (delegateRef == null) return;

        // 16 random bytes become 32 uppercase hex characters. Both issue attempts below send this
        // same value.
        byte[] rand = new byte[16];
        new SecureRandom().nextBytes(rand);
        byte[] hex = KSHex.encodeUpper(rand).getBytes();

        templateIssueParam = new SecureData(hex);


        Consumer<Hashtable<String, Object>> requestProcessor = new Consumer<Hashtable<String, Object>>() {
            @Override
            public void accept(Hashtable<String, Object> cmpResult) {
                String cmpCode = (String) cmpResult.get("CODE");

                // With a NUMBER code the certificate goes to the cloud. With a QWERTY code it is
                // saved on the device under that code.
                if (cmpCode.equalsIgnoreCase("CMP200")) {
                    // 발급 성공
                    if (codeType.get() == CodeType.NUMBER) {
                        saveCloud(protectedData.get(), () -> complete.accept(cmpResult), (ex) -> {
                            ex.printStackTrace();

                            Hashtable<String, Object> ret = new Hashtable<>();
                            ret.put("CODE", "CC302");
                            ret.put("MESSAGE", "클라우드 인증서 저장에 실패했습니다.");
                            complete.accept(ret);
                        });
                    } else {
                        if (!saveCertLocal(protectedData.get())) {
                            Hashtable<String, Object> ret = new Hashtable<>();
                            ret.put("CODE", "CC301");
                            ret.put("MESSAGE", "휴대폰 인증서 저장에 실패했습니다.");
                            complete.accept(ret);
                        } else complete.accept(cmpResult);
                    }
                } else complete.accept(cmpResult);
            }
        };

        Consumer<ProtectedData> callback = new Consumer<ProtectedData>() {
            @Override
            public void accept(ProtectedData data) {
                protectedData.set(data);

                // A null return means the entered code is acceptable; anything else ends the flow
                // with that result.
                Hashtable<String, Object> ret = checkValidCode(data, codeType.get());
                if (ret != null) {
                    complete.accept(ret);
                    return;
                }

                // 별도 스레드에서 발급 요청
                Thread thread = new Thread(() -> {
                    Hashtable<String, Object> cmpResult;

                    try {
                        cmp.setIssueCmpSeparator("SK_MC_ISSUE");
                        // The network request runs on its own thread, off the UI thread.
                        cmpResult = cmp.issue(
                                refNum,
                                authCode,
                                templateIssueParam.getData(),
                                host,
                                port,
                                timeout,
                                keySize,
                                keyUsage);
                    } catch (KSException e) {
                        Hashtable<String, Object> ret_ = new Hashtable<>();
                        ret_.put("CODE", "CC305");
                        ret_.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                        complete.accept(ret_);
                        return;
                    }

                    Hashtable<String, Object> finalCmpResult = cmpResult;
                    // If billing is required and confirmed, issue is retried once. If the retry
                    // again requires billing, either choice on the second prompt ends with CC303,
                    // so there is no third attempt.
                    procCMPResult(finalCmpResult, true, refNum,
                            () -> {
                                Thread thread_ = new Thread(() -> {
                                    Hashtable<String, Object> cmpResult_ = new Hashtable<>();
                                    try {
                                        cmp.setIssueCmpSeparator("SK_MC_ISSUE");
                                        cmpResult_ = cmp.issue(
                                                refNum,
                                                authCode,
                                                templateIssueParam.getData(),
                                                host,
                                                port,
                                                timeout,
                                                keySize,
                                                keyUsage);
                                    } catch (KSException e) {
                                        Hashtable<String, Object> ret_ = new Hashtable<>();
                                        ret_.put("CODE", "CC305");
                                        ret_.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                                        complete.accept(ret_);
                                        return;
                                    }

                                    Hashtable<String, Object> finalCmpResult_ = cmpResult_;
                                    procCMPResult(finalCmpResult_, true, refNum,
                                            () -> {
                                                Hashtable<String, Object> ret_ = new Hashtable<>();
                                                ret_.put("CODE", "CC303");
                                                ret_.put("MESSAGE", "빌링을 취소하였습니다.");
                                                complete.accept(ret_);
                                            },
                                            requestProcessor);
                                });
                                thread_.start();
                            }, requestProcessor);

                });
                thread.start();
            }
        };

        Runnable failure = () -> {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC304");
            ret.put("MESSAGE", "비밀번호 입력을 취소했습니다.");
            complete.accept(ret);
        };

        Runnable runnable = () -> {
            // Outside the D-Day window the cloud is skipped: the certificate is stored locally
            // under a QWERTY code.
            if (!checkDDay()) {
                opcParam.set(null);

                codeType.set(CodeType.QWERTY);
                runOnUiThread(() -> delegateRef.requireCode(codeType.get(), callback, failure));
            } else {
                // A cloud connection selects a NUMBER code and sets opcParam to "CL4". On failure
                // the user may switch to local storage (QWERTY) or decline, which gives CC314.
                client.connect(
                        // onSuccess
                        () -> {
                            opcParam.set("CL4");

                            codeType.set(CodeType.NUMBER);
                            runOnUiThread(() -> delegateRef.requireCode(codeType.get(), callback, failure));
                        },
                        // onFailure
                        (e) -> {
                            codeType.set(CodeType.QWERTY);
                            opcParam.set(null);

                            runOnUiThread(() -> delegateRef.showStatus(
                                    Status.SWITCH_ISSUE,
                                    "클라우드 연결이 취소되어 인증서를 앱내에 저장합니다.",
                                    () -> delegateRef.requireCode(codeType.get(), callback, failure),
                                    () -> {
                                        Hashtable<String, Object> ret = new Hashtable<>();
                                        ret.put("CODE", "CC314");
                                        ret.put("MESSAGE", "인증서 발급을 취소하였습니다.");
                                        complete.accept(ret);
                                    }));

                        });
            }
        };

        // The whole flow starts on a new thread; results return through runOnUiThread.
        Thread thread = new Thread(runnable);
        thread.start();
    }


    public void updateLocal(byte[] originCert,
                            byte[] originKey,
                            ProtectedData originKeyPassword,
                            int keySize,
                            boolean isTest,
                            Consumer<Hashtable<String, Object>> completion) {
        String ip;
        // isTest only selects the host; port and timeout are fixed.
        if (isTest) ip = "203.0.113.11";
        else ip = "203.0.113.12";
        int port = 4099;
        int timeout = 300;

        updateLocal(originCert, originKey, originKeyPassword, ip, port, timeout, keySize, completion);
    }
    public void updateLocal(byte[] originCert,
                            byte[] originKey,
                            ProtectedData originKeyPassword,
                            String host,
                            int port,
                            int timeout,
                            int keySize,
                            Consumer<Hashtable<String, Object>> completion) {
        // Cleared so a "CL4" from an earlier flow does not carry into this renewal.
        opcParam.set(null);

        AtomicReference<CodeType> codeType = new AtomicReference<>();
        AtomicReference<ProtectedData> protectedData = new AtomicReference<>();
        AtomicReference<RenewalType> renewalTypeRef = new AtomicReference<>();

        // These are the starting values. The local path keeps QWERTY unless the cloud connect
        // succeeds.
        codeType.set(CodeType.QWERTY);
        renewalTypeRef.set(RenewalType.CONVERSION_RENEW);

        byte[] rand = new byte[16];
        new SecureRandom().nextBytes(rand);
        byte[] hex = KSHex.encodeUpper(rand).getBytes();
        templateIssueParam = new SecureData(hex);

        if (cmp == null) {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC319");
            ret.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");
            runOnUiThread(() -> completion.accept(ret));
            return;
        }

        // Clears the caller's originKeyPassword, so the caller must not reuse it afterwards. This
        // happens on every outcome except the CC319 early return.
        Consumer<Hashtable<String, Object>> complete = (ret_) -> {
            originKeyPassword.clear();

            if(cmp.cert != null) {
                try {
                    ret_.put("CERT", new KSCertificateExt(new KSCertificate(cmp.cert, "")));
                } catch (KSException e) {
                    e.printStackTrace();
                }
            }

            if (protectedData.get() != null) protectedData.get().clear();

            cmpClear();

            runOnUiThread(() -> completion.accept(ret_));
        };

        // Used for renewals whose result is checked by checkKeyResult. deleteLocal() runs while
        // cmp still holds the new certificate, before cmpClear().
        Consumer<Hashtable<String, Object>> complete1Y = (ret_) -> {
            originKeyPassword.clear();

            if(cmp.cert != null) {
                try {
                    KSCertificateExt certificate = new KSCertificateExt(new KSCertificate(cmp.cert, ""));
                    // 유효기간이 1000일을 넘으면 인증서를 삭제한다.
                    Calendar after = Calendar.getInstance();
                    Calendar before = Calendar.getInstance();
                    after.setTime(certificate.getNotAfter());
                    before.setTime(certificate.getNotBefore());

                    long diff = after.getTimeInMillis() - before.getTimeInMillis();
                    // 86,400,000,000 ms is 1000 days × 86,400,000 ms per day. A longer validity
                    // removes the local copy, but CERT is still returned.
                    if (diff > 86400000000L) deleteLocal();

                    ret_.put("CERT", certificate);
                } catch (KSException e) {
                    e.printStackTrace();
                }
            }

            if (protectedData.get() != null) protectedData.get().clear();
            cmpClear();

            runOnUiThread(() -> completion.accept(ret_));
        };

        // 원본 개인키 복호화 가능 여부 검사
        try {
            // Confirms the password opens the original key before any network call. Both a null
            // result and an exception give CC305.
            byte[] pwBytes_ = decryptPriKey(originKey, originKeyPassword.getData());
            if (pwBytes_ == null) {
                Hashtable<String, Object> ret = new Hashtable<>();
                ret.put("CODE", "CC305");
                ret.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                complete.accept(ret);
                return;
            }
        } catch (KSException e) {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC305");
            ret.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
            complete.accept(ret);
            return;
        }

        // 원본 인증서의 일련번호를 가져옴
        String serialNumberInt;
        // The serial number identifies the original certificate to startRenewal. A parse failure
        // gives CC306.
        try {
            KSCertificate cert = new KSCertificate(originCert, "");
            serialNumberInt = cert.getSerialNumberInt();
        } catch (KSException e) {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC306");
            ret.put("MESSAGE", "인증서 추출에 실패했습니다.");
            complete.accept(ret);
            return;
        }

        Consumer<Hashtable<String, Object>> keyCheckResultCallback = (ret) -> checkKeyResult(this, complete, codeType, originKeyPassword, protectedData,
                complete1Y, renewalTypeRef, ret);

        // Each run starts renewal on a new thread.
        Runnable runnable2 = () -> {
            Thread thread = new Thread(() -> startRenewal(this,
                    originCert, originKey, originKeyPassword, host, port, timeout, renewalTypeRef,
                    serialNumberInt, complete, keyCheckResultCallback));
            thread.start();
        };

        // Cancelling code entry does not end with a "cancelled" result as in issueLocal. Instead
        // it offers local storage, and declining that gives CC315.
        Runnable failure = () -> {
            codeType.set(CodeType.QWERTY);
            runOnUiThread(() -> delegateRef.showStatus(
                    Status.SWITCH_UPDATE,
                    "클라우드 연결이 취소되어 인증서를 앱내에 저장합니다.",
                    () -> {
                        opcParam.set(null);
                        runnable2.run();
                    },
                    () -> {
                        Hashtable<String, Object> ret = new Hashtable<>();
                        ret.put("CODE", "CC315");
                        ret.put("MESSAGE", "인증서 갱신을 취소하였습니다.");
                        complete.accept(ret);
                    }));
        };

        // Only used on the cloud path. On the local path no code is requested here, so
        // protectedData stays null.
        Consumer<ProtectedData> pwdCallback = new Consumer<ProtectedData>() {
            @Override
            public void accept(ProtectedData passwdProtectedData) {
                protectedData.set(passwdProtectedData);

                Hashtable<String, Object> ret = checkValidCode(passwdProtectedData, codeType.get());
                if (ret != null) {
                    complete.accept(ret);
                    return;
                }

                // 갱신 Start
                runnable2.run();
            }
        };

        // D-Day가 아니면 클라우드 연결 없이 바로 갱신
        if (!checkDDay()) {
            opcParam.set(null);
            runnable2.run();
            return;
        }

        client.connect(
                // onSuccess
                () -> {
                    opcParam.set("CL4");

                    codeType.set(CodeType.NUMBER);
                    runOnUiThread(() -> delegateRef.requireCode(codeType.get(), pwdCallback, failure));
                },
                // onFailure
                (e) -> runOnUiThread(() -> delegateRef.showStatus(
                        Status.SWITCH_UPDATE,
                        "클라우드 연결이 취소되어 인증서를 앱내에 저장합니다.",
                        () -> {
                            opcParam.set(null);
                            runnable2.run();
                        },
                        () -> {
                            Hashtable<String, Object> ret = new Hashtable<>();
                            ret.put("CODE", "CC315");
                            ret.put("MESSAGE", "인증서 갱신을 취소하였습니다.");
                            complete.accept(ret);
                        })));
    }
}
