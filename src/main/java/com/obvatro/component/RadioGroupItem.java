package com.obvatro.component;

/**
 * 그룹에 포함되는 RadioButton은 이 인터페이스를 구현해야한다.
 */
public interface RadioGroupItem {
    /**
     * Unlike CheckGroupItem, there is no max-count getter; only checked state is exposed.
     */
    boolean isChecked();
    void setChecked(boolean checked);
}
