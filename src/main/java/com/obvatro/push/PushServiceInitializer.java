package com.obvatro.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/*
 * 푸시 서비스 초기화 인터페이스
 */
public interface PushServiceInitializer {

    /*
     * 푸시 서비스를 초기화하는 함수
     */
    void initialize(Function1<? super String, Unit> pushtokenCallback);

}
