package com.tnkfactory.ad.style;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tnkfactory.ad.TnkAdListModel;
import com.tnkfactory.ad.TnkRwdFilter;

/**
 * TnkRwdToolbar 설정을 위한 Interface.
 */
public interface ITnkRwdToolbar {
  /**
   * <pre>
   *   Toolbar view를 생성한다.
   * </pre>
   * @param activity Activity
   * @param inflater LayoutInflater
   * @param root 부모 layout
   * @param adListModel TnkAdListModel 객체
   * @return toolbar root view
   */
  public View onCreateView(Activity activity, LayoutInflater inflater, ViewGroup root, TnkAdListModel adListModel);

  /**
   * <pre>
   *   메시지 수신 시 호출된다.
   * </pre>
   */
  public void onReceiveMessage();

  /**
   * <pre>
   *   지면 필터 변경 시 호출된다.
   * </pre>
   * @param rwdFilter 변경 될 지면 필터
   */
  public void onChangeFilter(TnkRwdFilter rwdFilter);
}
