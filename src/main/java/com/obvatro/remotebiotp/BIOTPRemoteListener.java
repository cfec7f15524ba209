package com.obvatro.remotebiotp;

/*
 * BIOTP 원격 서비스 요청 결과를 받는 리스너
 */
public interface BIOTPRemoteListener {

    void handleSuccess(BIOTPResponseData respData);

    void handleErrorInfo(String retCode);
}
