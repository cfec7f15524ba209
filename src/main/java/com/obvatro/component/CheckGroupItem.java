package com.obvatro.component;

/**
 * 그룹에 포함되는 CheckBox는 이 인터페이스를 구현해야한다.
 */
public interface CheckGroupItem {
    /**
     * Returns a boxed Integer, so callers must allow for null.
     */
    Integer getSelectedMaxCount ();
    boolean isChecked();
    void setChecked(boolean checked);
}
