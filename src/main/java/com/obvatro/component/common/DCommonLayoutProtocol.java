package com.obvatro.component.common;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * layout 기능을 수행하는 class들의 interface.
 */
public interface DCommonLayoutProtocol {
    /**
     * 전달된 Component를 자신에게 add하는 method.
     * @param comp add 할 대상 Component
     * @throws JSONException Json 처리 중 발생하는 Exception
     */
    void addComponent (DCommonCompProtocol comp) throws JSONException;

    /**
     * 자신에게 Add되있는 모든 DComponent를 List로 반환하는 method.
     * @return 등록된 DComponent List
     */
    ArrayList<DCommonCompProtocol> getChildComponents ();

    /**
     * Unlike addComponent, this declares no checked exception, so implementations cannot throw
     * JSONException here.
     */
    void invalidateDrawingOrder ();
}
