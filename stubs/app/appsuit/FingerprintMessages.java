// Stand-in for the host app's fingerprint message table (app.appsuit.FingerprintMessages), which is not in the tree:
// the texts the FIDO fingerprint dialog (Android_FingerprintDialog) looks up by key.
package app.appsuit;

import java.util.HashMap;

public class FingerprintMessages {

    public static HashMap<String, String> getMessages() {
        HashMap<String, String> m = new HashMap<>();
        m.put("MIRAE_HELP_TXT_TAP_FINGERPRINT", "지문을 인식해 주세요.");
        m.put("MIRAE_FG_ERROR_CANCELED", "지문 인증이 취소되었습니다.");
        m.put("MIRAE_FG_ERROR_TIMEOUT", "지문 인증 시간이 초과되었습니다.");
        m.put("MIRAE_FG_ERROR_NO_SPACE", "저장 공간이 부족합니다.");
        m.put("MIRAE_FG_ERROR_HW_UNAVAILABLE", "지문 인식 장치를 사용할 수 없습니다.");
        m.put("MIRAE_FG_ERROR_UNABLE_TO_PROCESS", "지문을 처리할 수 없습니다.");
        m.put("MIRAE_FG_ERROR_LOCKOUT", "지문 인증 시도 횟수를 초과했습니다.");
        m.put("MIRAE_FG_ACQUIRED_PARTIAL", "지문 일부만 인식되었습니다.");
        m.put("MIRAE_FG_ACQUIRED_INSUFFICIENT", "지문을 인식하지 못했습니다.");
        m.put("MIRAE_FG_ACQUIRED_IMAGER_DIRTY", "센서를 닦아 주세요.");
        m.put("MIRAE_FG_ACQUIRED_TOO_SLOW", "손가락을 너무 천천히 움직였습니다.");
        m.put("MIRAE_FG_ACQUIRED_TOO_FAST", "손가락을 너무 빨리 움직였습니다.");
        m.put("MIRAE_FG_STATUS_AUTHENTIFICATION_FAILED", "지문이 일치하지 않습니다.");
        return m;
    }
}
