/*
 * Pairs one payload of generic type with a string id, each stored and read through its own setter
 * and getter.
 */
package com.zentetro.sdk.utils.network;

/**
 * TRAN DATA 만들어서 정보를 사용한다.
 */
public class TranData<T> {

    protected T mTranData;
    private String mTranId;

    public void setId(final String id) {
        mTranId = id;
    }

    public String getId() {
        return mTranId;
    }

    public void set(final T data) {
        mTranData = data;
    }

    public T get() {
        return mTranData;
    }
}
