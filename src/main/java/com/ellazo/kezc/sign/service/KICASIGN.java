package com.ellazo.kezc.sign.service;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.kezc.sign.common.ICallback;

/**
 * 인증서 발급을 위한 Class
 */

public class KICASIGN {

    /**
     * NONE starts no input screen in startCertInput.
     */
    public enum CERT {
        NONE, FINGER, PIN, PATTERN
    }


    /**
     * 인증서 발급을 수행한다.
     * 인증서 발급이 성공 / 실패했을 경우 KICASIGN.Callback 를 통해 결과를 파라미터로 전달한다.
     *
     * @param context  발급 화면을 시작할 Activity
     * @param certType 인증 타입 설정
     *  FINGER : 지문 인증 사용
     *  PIN: 보안 숫자 키패드 사용
     *  PATTERN : 패턴 인증 사용
     * @param userId  사용자 식별번호
     * @param isUserIssue 발급 여부 (true 이면 입력값을 두 번 받아 확인)
     * @param callback 결과를 전달받을 Callback
     */

    public static void issueCert(
            Activity context,
            CERT certType,
            String userId,
            boolean isUserIssue,
            Callback callback
    ) {

        Intent intent = new Intent();
        intent.putExtra("cert", certType);
        intent.putExtra("userId", userId);
        intent.putExtra("issue", isUserIssue);
        intent.setClass(context, CertReg.class);

        // startActivity only queues the launch. When this runs on the main thread,
        // CertReg.onCreate runs after registerCallback below has set the callback.
        context.startActivity(intent);
        CertReg.registerCallback(context, callback);
    }

    public interface Callback extends ICallback {
        @Override
        void onReceived(Intent intent);
    }
}
