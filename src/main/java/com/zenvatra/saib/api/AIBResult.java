package com.zenvatra.saib.api;

import com.zenvatra.saib.sdk.AIBCloudResultInfo;
import com.zenvatra.saib.sdk.AIBConstant;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIBResult {
    public enum MultiCloudReturnType {JSONARRAY, JSONOBJECT, OTHER}

    public String mResult;
    public byte[] mCaptcha;
    public String mLog;
    private String mShowInfoKey = "";
    private String mShowInfoMsg = "";
    private String mShowInfoData = "";
    private String mOriginalDataForCert = null;
    private String mInterActionCode = null;
    private String mInterActionParam = null;
    /**
     * Starts as "{}", and the setter maps null to "", so getInterActionReturn never returns null.
     */
    private String mInterActionReturn = "{}";
    private JSONObject mCertInfo = null;
    private String progressMessage = "대기중";
    // snapshotLogs는 deprecated
    @Deprecated
    JSONObject snapshotLogs = null;
    private String taskId;
    private int pid;
    private List<AIBCloudResultInfo> cloudResultList;
    private String smsResult;
    private String captchaResult;
    private int type;

    /**
     * 생성자
     */
    public AIBResult() {

    }

    /**
     * 생성자
     *
     * @param taskId taskId
     */
    public AIBResult(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 생성자
     *
     * @param type   type
     * @param taskId taskId
     */
    public AIBResult(int type, String taskId) {
        this.type = type;
        this.taskId = taskId;
        // Only this constructor looks up pid; the others leave it 0.
        this.pid = SmartAIBSDK.getPidByTaskId(taskId);
    }

    /**
     * result 연결된 문자열 생성
     *
     * @param result 결과 값
     */
    private String makeInterActionResult(String result) {
        // A null result is treated as "" before its code is mapped to a success flag and message.
        if (result == null) {
            result = "";
        }

        AIBConstant.InteractionEventResponseCode type = AIBConstant.InteractionEventResponseCode.getEventResponseTypeByCode(result);
        return makeInterActionResult(type.isSuccess(), type.getMessage(), result);
    }

    /**
     * Json 타입 결과 생성
     *
     * @param isSuccess 성공 여부
     * @param resultmsg 결과 메시지
     * @param result    결과 값
     * @return Json 문자열
     */
    private String makeInterActionResult(boolean isSuccess, String resultmsg, String... result) {
        // One value goes under RESULT, several go under RESULT1, RESULT2 and so on, and none adds
        // no result key. Example: (true, "OK", "X") gives
        // {"ISSUCCESS":"Y","RESULTMSG":"OK","RESULT":"X"}.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("ISSUCCESS", isSuccess ? "Y" : "N");
            jobj.put("RESULTMSG", resultmsg);
            if (result.length == 1) {
                jobj.put("RESULT", result[0]);
            } else {
                for (int i = 0; i < result.length; i++) {
                    jobj.put("RESULT" + (i + 1), result[i]);
                }
            }
            return jobj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error, returns a fixed failure object with STATUS DONE.
            return "{\"ISSUCCESS\":\"N\",\"STATUS\":\"DONE\",\"RESULTMSG\":\"ERROR\"}";
        }
    }

    /**
     * MULTI 클라우드 결과 처리
     */
    private void processMultiCloudCertValue() {
        // Copies the current interaction return into every entry of cloudResultList, which must be
        // set first. A null list throws NullPointerException.
        MultiCloudReturnType type = MultiCloudReturnType.OTHER;
        Object result = null;

        String interActionReturn = getInterActionReturn();
        // An empty return, as stored for null, starts with neither bracket and is handled as
        // OTHER.
        if (interActionReturn.startsWith("[")) {
            try {
                result = new JSONArray(getInterActionReturn());
                type = MultiCloudReturnType.JSONARRAY;
            } catch (JSONException e) {

            }
        } else if (interActionReturn.startsWith("{")) {
            try {
                result = new JSONObject(getInterActionReturn());
                type = MultiCloudReturnType.JSONOBJECT;
            } catch (JSONException e) {

            }
        }

        for (int i = 0; i < cloudResultList.size(); i++) {
            AIBCloudResultInfo cloudResultInfo = cloudResultList.get(i);
            try {
                switch (type) {
                    case JSONARRAY: {
                        // The i-th array element pairs with the i-th list entry. A missing or
                        // non-object element yields null, and the exception from put is caught
                        // below, giving that entry the error object.
                        JSONObject jobj = ((JSONArray) result).optJSONObject(i);
                        // Marks the parsed element itself as a success before handing it on.
                        jobj.put("ISSUCCESS", "Y");
                        jobj.put("RESULTMSG", "SUCCESS");
                        cloudResultInfo.result.setInterActionReturn(jobj);
                    }
                    break;

                    case JSONOBJECT: {
                        String jsonData = getInterActionReturn();
                        // Every entry receives the same whole object string.
                        cloudResultInfo.result.setInterActionReturn(jsonData);
                    }
                    break;

                    // Reached when the text starts with neither bracket or fails to parse.
                    case OTHER:
                    default: {
                        cloudResultInfo.result.setInterActionReturn("{\"ISSUCCESS\":\"N\",\"STATUS\":\"DONE\",\"RESULTMSG\":\"ERROR\"}");
                    }
                    break;
                }
            } catch (Exception e) {
                cloudResultInfo.result.setInterActionReturn("{\"ISSUCCESS\":\"N\",\"STATUS\":\"DONE\",\"RESULTMSG\":\"ERROR\"}");
            }
        }
    }

    /**
     * 결과 수신용
     *
     * @param pResult 결과값
     */
    public void setResult(String pResult) {
        mResult = pResult;
    }

    /**
     * 결과 수신용
     *
     * @return 결과값
     */
    public String getResult() {
        return mResult;
    }

    /**
     * CAPTCHA 문자 이미지 수신용
     *
     * @param captcha 바이트 이미지
     */
    public void setCaptcha(byte[] captcha) {
        mCaptcha = captcha;
    }

    /**
     * CAPTCHA 문자 이미지 - 바이트 배열
     *
     * @return 바이트 이미지
     */
    public byte[] getCaptcha() {
        return mCaptcha;
    }

    /**
     * 로그 수신용
     *
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public void setLog(StringBuilder log) {
        mLog = log.toString();
    }

    /**
     * 로그 수신용
     *
     * @return 로그
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public String getLog() {
        return mLog;
    }

    /**
     * SHOWINFO의 key, msg, data 수신용
     *
     * @param key  key
     * @param msg  msg
     * @param data data
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public void setShowInfo(String key, String msg, String data) {
        mShowInfoKey = key;
        mShowInfoMsg = msg;
        mShowInfoData = data;
    }

    /**
     * SHOWINFO의 key 요청용
     *
     * @return key
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public String getShowInfoKey() {
        return mShowInfoKey;
    }

    /**
     * SHOWINFO의 msg 요청용
     *
     * @return msg
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public String getShowInfoMsg() {
        return mShowInfoMsg;
    }

    /**
     * SHOWINFO의 data 요청용
     *
     * @return data
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public String getShowInfoData() {
        return mShowInfoData;
    }

    /**
     * 인터렉션 이벤트용 코드 설정용
     *
     * @param evtCode 인터렉션 이벤트용 코드
     */
    public void setInterActionCode(String evtCode) {
        mInterActionCode = evtCode;
    }

    /**
     * 인터렉션 이벤트용 코드 요청용
     *
     * @return 인터렉션 이벤트용 코드
     */
    public String getInterActionCode() {
        return mInterActionCode;
    }

    /**
     * 인터렉션 이벤트용 파라미터 설정용
     *
     * @param evtParam 인터렉션 이벤트용 파라미터
     */
    public void setInterActionParam(String evtParam) {
        mInterActionParam = evtParam;
    }

    /**
     * 인터렉션 이벤트용 파라미터 요청용
     *
     * @return 인터렉션 이벤트용 파라미터
     */
    public String getInterActionParam() {
        return mInterActionParam;
    }

    /**
     * 인터렉션 반영 결과값 설정용
     *
     * @param evtRet 인터렉션 반영 결과값
     */
    public void setInterActionReturn(String evtRet) {
        mInterActionReturn = evtRet == null ? "" : evtRet;

        // Only codes M0400 and M0401 fan the value out to the cloud results; any other code just
        // stores it.
        if(mInterActionCode != null){
            if (mInterActionCode != null && (mInterActionCode.equals("M0400") || mInterActionCode.equals("M0401"))) {
                processMultiCloudCertValue();
            }
        }
    }

    /**
     * 인터렉션 반영 결과값 설정용
     *
     * @param evtRet 인터렉션 반영 결과값
     */
    public void setInterActionReturn(JSONObject evtRet) {
        // A null object is stored as "".
        setInterActionReturn(evtRet != null ? evtRet.toString() : "");
    }

    /**
     * 인터렉션 반영 결과값 요청용
     *
     * @return 인터렉션 반영 결과값
     */
    public String getInterActionReturn() {
        return mInterActionReturn;
    }

    /**
     * 인증서 정보 설정용 (항상 실패)
     *
     * @param certInfo 인증서 정보
     * @return 성공여부
     * @deprecated
     */
    @Deprecated
    public boolean setCertInfo(String certInfo) {
        // 추가 인증서 기능 삭제
        return false;
    }

    /**
     * 원본 데이터 요청용 (항상 빈 문자열)
     *
     * @return 원본 데이터
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public String getOriginalDataForCert() {
        return "";
    }

    /**
     * 인증서 정보 요청용 (항상 빈 객체)
     *
     * @return 인증서 정보
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public JSONObject getCertInfo() {
        return new JSONObject();
    }

    /**
     * 스냅샷 로그 요청용 (항상 null)
     *
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public JSONArray getSnapshotLog(String type) {
        return null;
    }

    /**
     * SnapshotLogs 설정
     *
     * @deprecated 사용하지 않기를 권장합니다.
     */
    @Deprecated
    public void setSnapshotLog(JSONObject obj) {
        this.snapshotLogs = obj;
    }

    /**
     * 진행 메시지 설정
     *
     * @param progressMessage progressMessage
     * @param progress        progress
     */
    public void setProgressMessage(String progressMessage, int progress) {
        this.progressMessage = progressMessage;
    }

    /**
     * 진행 메시지
     *
     * @return 진행 메시지
     */
    public String getProgressMessage() {
        return progressMessage;
    }

    /**
     * sms 결과값 수신용
     *
     * @param result sms 결과
     */
    public void setSmsResult(String result) {
        if (result == null) {
            result = "";
        }

        smsResult = result;
        // Wraps the SMS result into the interaction return JSON, which also triggers the cloud
        // fan-out for M0400 and M0401.
        setInterActionReturn(makeInterActionResult(result));
    }

    /**
     * sms 결과값
     *
     * @return sms 결과
     */
    public String getSmsResult() {
        return smsResult;
    }

    /**
     * captcha 결과값 수신용
     *
     * @param result captcha 결과
     */
    public void setCaptchaResult(String result) {
        if (result == null) {
            result = "";
        }

        captchaResult = result;
        // Same wrapping as for the SMS result.
        setInterActionReturn(makeInterActionResult(result));
    }

    /**
     * captcha 결과값
     *
     * @return captcha 결과
     */
    public String getCaptchaResult() {
        return captchaResult;
    }

    /**
     * (멀티 클라우드 한정)
     *
     * @param lst 클라우드 결과 목록
     */
    public void setCloudResultList(List<AIBCloudResultInfo> lst) {
        this.cloudResultList = lst;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * taskId 반환
     *
     * @return taskId
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * Pid를 얻어옵니다.
     *
     * @return pid
     */
    public int getPid() {
        return pid;
    }
}
