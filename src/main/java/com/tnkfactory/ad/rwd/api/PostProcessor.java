package com.tnkfactory.ad.rwd.api;

import android.content.Context;

/**
 * post processor
 */
public interface PostProcessor {

    /**
     * post processor 실행
     * @param activity Context
     * @param result 입력 값
     * @return 작업의 결과 값
     */
    public Object postProcess(Context activity, Object result);
}
