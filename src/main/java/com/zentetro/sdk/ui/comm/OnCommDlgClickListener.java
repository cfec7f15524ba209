package com.zentetro.sdk.ui.comm;

/** 공통 다이얼로그 버튼 콜백. 필요한 것만 재정의한다. */
public abstract class OnCommDlgClickListener {
    public void onLeftButton() {
    }

    public void onRightButton() {
    }

    public void onDismiss() {
    }
}
