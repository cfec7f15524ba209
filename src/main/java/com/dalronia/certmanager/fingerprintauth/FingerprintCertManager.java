package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.dalronia.securedata.SecureData;

import java.util.List;

public class FingerprintCertManager extends FingerprintManager.AuthenticationCallback {

    /**
     * Codes come from declaration order; inserting or reordering entries changes every code after
     * it.
     */
    public enum ERRORCODE {
        ERROR_KEYSTORE_LOADING,
        ERROR_GET_FINGERPRINT_MANAGER,
        ERROR_NO_HARDWARE,
        ERROR_NO_ENROLLED_FINGERPRINT,
        ERROR_NO_USE_FINGERPRINT_PERMISSION,
        ERROR_SAVECERTANDKEY_TO_APP,
        ERROR_GET_CERTANDKEY_IN_APP,
        ERROR_CHANGEPWD_IN_APP,
        ERROR_INVALID_PASSWORD,
        ERROR_API_LEVEL_UNDER_23,
        ERROR_FINGERPRINT_AUTHENTICATION,
        ERROR_NO_HARDWARE_OR_NO_FINGERPRINT,
        ERROR_REGIST_CERTIFICATE,
        ERROR_GET_RANDOM;

        private static final int CLASSCODE = 5000;

        /**
         * 클래스 코드와 순서로 만든 음수 오류코드를 반환한다.
         * @return -(CLASSCODE + 순서 + 1)
         */
        public int getErrorCode() {
            // ERROR_KEYSTORE_LOADING (ordinal 0) gives -5001; ERROR_GET_RANDOM (ordinal 13) gives
            // -5014.
            int index = this.ordinal() + 1;
            return (CLASSCODE + index) * -1;
        }
    }

    static final String TAG = "[DalroNia]";

    private static final int MAX_INTERVAL = 86400;

    private final CertificateStore certificateStore;

    private FingerprintAuthenticator authenticator;
    private AutoAuthentication autoAuthentication;

    private SecureData password;

    /**
     * 지문 인증 결과를 받을 수 있는 인터페이스.
     */
    public interface Callback {
        void onAuthenticationError(int errMsgId, CharSequence errString);

        void onAuthenticationFailed();

        void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

        void onAuthenticationSucceeded(ExecutionResult result);
    }

    public static class ExecutionResult {

        private byte[] bytes;

        public ExecutionResult() {
            bytes = null;
        }

        public ExecutionResult(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    /**
     * @param context 인증서를 저장하려는 Activity의 Context
     * @throws KoscomFingerprintAuthException 객체를 생성할 수 없을 때 던진다.
     */
    public FingerprintCertManager(Context context) {
        certificateStore = new CertificateStore(context);
        // Throws if there is no hardware, no enrolled fingerprint or no permission.
        authenticator = new FingerprintAuthenticator(context);
        password = new ProtectionArea(context.getApplicationInfo().dataDir).getPassword();
    }

    /**
     * 마지막 오류에 대한 메시지 반환.
     *
     * @return 오류 메시지 문자열
     */
    public String getLastErrorString() {
        return LastError.getInstance().getMessage();
    }

    /**
     * 마지막 오류에 대한 오류코드 반환.
     *
     * @return 오류코드
     */
    public int getLastErrorCode() {
        return LastError.getInstance().getCode();
    }

    /**
     * 저장된 인증서의 개수 추출
     *
     * @return 지문인증서의 개수를 반환한다.
     */
    public int count() {
        List<KSCertificate> certList = getCertifcateList();

        // A failed listing counts as 0; the cause is kept in LastError.
        if (certList == null) return 0;

        return certList.size();
    }

    /**
     * 지문과 연결된 인증 타입 변경. false로 변경하면 매번 지문인증을 통해 인증한다.
     *
     * @param bool false : 매번 인증, true : 최초 1회 이후 사용자가 지정한 시간 동안 인증하지 않는다
     */
    public void setAutoAuthentication(boolean bool) {
        // Enabling always makes a new instance, so the interval returns to 0 and the open window
        // is dropped. Set the interval after this call.
        autoAuthentication = bool ? new AutoAuthentication(authenticator) : null;
    }

    /**
     * 자동 인증 때 잔여 시간을 반환한다.
     *
     * @return 잔여 시간, 밀리세컨드 단위, 자동 인증 상태가 아니거나 남은 시간이 없으면 -1을 반환한다.
     */
    public long getRemainTimeOfAutoAuthentication() {
        if (autoAuthentication == null) return -1;
        return autoAuthentication.getRemainingTime();
    }

    /**
     * 자동 인증을 위한 시간 설정. 처음 함수 호출했을 때만 지문 인증, 이후에는 지정된 시간 동안 지문 인증을 하지 않는다. 최대값은 86400(하루)이다.
     *
     * @param second 지문인증 없이 인증하는 시간, 최대값은 86400초(하루), 최소값은 0(매번 지문 인증).
     */
    public void setAutoAuthenticationInterval(int second) {
        // Ignored while auto authentication is off.
        if (autoAuthentication != null) autoAuthentication.setInterval(second);
    }

    public List<KSCertificate> getCertifcateList() {
        try {
            return certificateStore.getCertificateList();
        } catch (KoscomFingerprintAuthException e) {
            LastError.getInstance().set(e.getErrorCode(), e.getMessage());
            // Null means failure; read getLastErrorCode() for the cause.
            return null;
        }
    }

    private void authenticate(KoscomCallback callback) {
        authenticator.authenticate(callback);
    }

    private void authenticateAutomatically(KoscomCallback callback) {
        autoAuthentication.authenticate(callback);
    }

    /**
     * SignKorea의 certificate 형식을 지문 인증서에 등록한다. callback이 null이면 지문 인증 없이 바로 등록한다.
     * 지문 인증 후 Callback의 onAuthenticationSucceeded가 호출되며, 등록 실패시 결과는 null이다.
     *
     * @param cert     등록할 인증서정보
     * @param userPwd  인증서 등록시 사용자가 입력한 KeyStore Password
     * @param callback 콜백
     */
    public void addCertificate(KSCertificate cert, SecureData userPwd, Callback callback) {
        // Without a callback, registration runs at once and exceptions reach the caller.
        if (callback == null) {
            certificateStore.addCertificate(cert, userPwd, password);
        } else {
            authenticate(new KoscomCallback(new Executor() {
                @Override
                public ExecutionResult execute() {
                    certificateStore.addCertificate(cert, userPwd, password);
                    // A non-null result with null bytes means success; a failed registration gives
                    // a null result.
                    return new ExecutionResult();
                }
            }, callback));
        }
    }

    /**
     * 입력된 인증서를 앱 내부에서 삭제한다. callback이 null이면 지문 인증 없이 바로 삭제한다.
     *
     * @param cert 삭제할 인증서
     */
    public void deleteCertificate(KSCertificate cert, Callback callback) {
        // Without a callback, deletion runs at once with no fingerprint check.
        if (callback == null) {
            certificateStore.deleteCertificate(cert);
        } else {
            authenticate(new KoscomCallback(new Executor() {
                @Override
                public ExecutionResult execute() {
                    certificateStore.deleteCertificate(cert);
                    return new ExecutionResult();
                }
            }, callback));
        }
    }

    /**
     * 지문 인증 후 입력된 인증서에 대한 난수를 callback으로 전달한다.
     *
     * @param cert     난수를 추출할 인증서
     * @param callback 콜백
     */
    public void getRandom(KSCertificate cert, Callback callback) {
        authenticate(new KoscomCallback(new Executor() {
            @Override
            public ExecutionResult execute() {
                SecureData copy = passwordCopy();
                try {
                    // Runs only after a fingerprint match.
                    return new ExecutionResult(KSCertificateManager.getRandom(cert, copy));
                } finally {
                    // Cleared in finally, so it is cleared on failure too.
                    copy.clear();
                }
            }
        }, callback));
    }

    /**
     * 지문 인증 후 입력된 인증서로 메시지에 전자서명하고, 서명값을 callback으로 전달한다.
     *
     * @param algorithm 사용하려는 서명 알고리즘
     * @param cert      서명에 사용할 인증서
     * @param msg       서명할 메시지
     * @param callback  콜백
     */
    public void sign(SignatureAlgorithm algorithm, KSCertificate cert, byte[] msg, Callback callback) {
        // The signer is filled now, but signing runs only after a fingerprint match.
        DigitalSigner signer = DigitalSigner.getSigner(algorithm);
        signer.set(cert, msg, passwordCopy());
        authenticate(new KoscomCallback(signer, callback));
    }

    /**
     * 자동 인증 시간 내에는 지문 인증 없이 입력된 인증서로 메시지에 전자서명한다.
     *
     * @param algorithm 사용하려는 서명 알고리즘
     * @param cert      서명에 사용할 인증서
     * @param msg       서명할 메시지
     * @param callback  콜백
     */
    public void signWithoutAuth(SignatureAlgorithm algorithm, KSCertificate cert, byte[] msg, Callback callback) {
        // Requires setAutoAuthentication(true) first; until then autoAuthentication is null.
        DigitalSigner signer = DigitalSigner.getSigner(algorithm);
        signer.set(cert, msg, passwordCopy());
        // Inside the time window the fingerprint prompt is skipped and signing runs at once. The
        // signer runs through autoAuthentication, whose execute() opens the window.
        autoAuthentication.setExecutor(signer);
        authenticateAutomatically((new KoscomCallback(autoAuthentication, callback)));
    }

    public byte[] getPublicKey(KSCertificate certificate) {
        return certificate.getPublicKey();
    }

    /** Each signer clears the password it is given, so it gets a copy of the store's. */
    private SecureData passwordCopy() {
        try {
            return new SecureData(password.getData());
        } catch (com.selvetra.ks.KSException e) {
            LastError.getInstance().set(ERRORCODE.ERROR_GET_CERTANDKEY_IN_APP.getErrorCode(), e.getMessage());
            return new SecureData();
        }
    }

    /**
     * 지문인증 중단.
     */
    public void cancelAuthentication() {
        // Cancels through FingerprintAuthenticator's current CancellationSignal.
        authenticator.cancel();
    }

    /**
     * 전자서명 시 사용할 수 있는 서명 생성 알고리즘의 종류, {@link #sign(SignatureAlgorithm, KSCertificate, byte[], Callback) sign()} 메소드를 참조하도록
     *
     * @see #sign(SignatureAlgorithm, KSCertificate, byte[], Callback) sign()
     */
    public enum SignatureAlgorithm {
        KOSCOM,
        KOSCOM_BRIEF,
        CMS,
        CMS_BRIEF
    }
}
