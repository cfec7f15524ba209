/*
 * Builds, once at class load, a fixed two-level lookup from component name to method name to a
 * descriptor giving a result type id and an argument count. A small set of shared descriptor
 * constants covers every shape the table uses: void, string, bool, int, string array and nested
 * string array results, each with zero or one argument. The static block first assigns the
 * descriptors that are not set inline, then fills one inner map per component, and finally
 * publishes the outer map in a single assignment. The getters return the same static objects as
 * the public fields.
 */
package com.obvatro.interfaces;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of methods per component, each with its result type and argument count. Example:
 * directAccessMethods.get("DSelect").get("getSelectedIndex") gives int_void, an INT result with
 * no argument. get("DSelect").get("setHeight") gives null because only listed names resolve, and
 * an unlisted component name gives null at the first get.
 */
public final class DNativeInterfaceKt {
   /**
    * Set only at the end of the static block. final fixes the reference alone: the outer and inner
    * maps are ordinary HashMaps, so a put made through this field or getDirectAccessMethods
    * changes what every later lookup sees.
    */
   public static final HashMap<String, Map<String, DirectMethodInfo>> directAccessMethods;
   /**
    * Each descriptor pairs a DFunctionResult.Type id with an argument count of 0 or 1, and every
    * table entry of that shape refers to this same instance.
    */
   public static final DirectMethodInfo string_void = new DirectMethodInfo(DFunctionResult.Type.STRING.getId(), 0);
   public static final DirectMethodInfo string_param = new DirectMethodInfo(DFunctionResult.Type.STRING.getId(), 1);
   public static final DirectMethodInfo void_void = new DirectMethodInfo(DFunctionResult.Type.VOID.getId(), 0);
   public static final DirectMethodInfo void_param = new DirectMethodInfo(DFunctionResult.Type.VOID.getId(), 1);
   /**
    * These blank finals get their values in the static block; Java runs static initializers in
    * textual order, so the inline ones above exist first and these are set before any map reads
    * them.
    */
   public static final DirectMethodInfo bool_void;
   public static final DirectMethodInfo bool_param;
   public static final DirectMethodInfo string_arrary_param;
   public static final DirectMethodInfo string_arrary_void;
   public static final DirectMethodInfo string_arrary2_void;
   public static final DirectMethodInfo int_void;
   /**
    * Holds an INT result id with an argument count of 1; DGrid's getCheckedRowCount is the only
    * entry that uses it.
    */
   public static final DirectMethodInfo int_int;

   /**
    * Each getter returns the same object as its public static field, so reading either way gives
    * an identical reference.
    */
   public static final DirectMethodInfo getBool_param() {
      return bool_param;
   }

   public static final DirectMethodInfo getBool_void() {
      return bool_void;
   }

   public static final DirectMethodInfo getInt_int() {
      return int_int;
   }

   public static final DirectMethodInfo getInt_void() {
      return int_void;
   }

   public static final DirectMethodInfo getString_arrary2_void() {
      return string_arrary2_void;
   }

   public static final DirectMethodInfo getString_arrary_param() {
      return string_arrary_param;
   }

   public static final DirectMethodInfo getString_arrary_void() {
      return string_arrary_void;
   }

   public static final DirectMethodInfo getString_param() {
      return string_param;
   }

   public static final DirectMethodInfo getString_void() {
      return string_void;
   }

   public static final DirectMethodInfo getVoid_param() {
      return void_param;
   }

   public static final DirectMethodInfo getVoid_void() {
      return void_void;
   }

   /**
    * Hands out the live outer map itself; see the field for what a mutation through it affects.
    */
   public static final HashMap<String, Map<String, DirectMethodInfo>> getDirectAccessMethods() {
      return directAccessMethods;
   }

   static {
      // Assign the remaining descriptors before any map is filled; the puts below read them by
      // simple name, and Java rejects reading a blank final before it is definitely assigned.
      bool_void = new DirectMethodInfo(DFunctionResult.Type.BOOL.getId(), 0);
      bool_param = new DirectMethodInfo(DFunctionResult.Type.BOOL.getId(), 1);
      string_arrary_param = new DirectMethodInfo(DFunctionResult.Type.STR_ARRAY.getId(), 1);
      string_arrary_void = new DirectMethodInfo(DFunctionResult.Type.STR_ARRAY.getId(), 0);
      string_arrary2_void = new DirectMethodInfo(DFunctionResult.Type.STR_ARRAY_ARRAY.getId(), 0);
      int_void = new DirectMethodInfo(DFunctionResult.Type.INT.getId(), 0);
      int_int = new DirectMethodInfo(DFunctionResult.Type.INT.getId(), 1);
      // component name -> (method name -> result type and parameter count)
      HashMap componentMethods = new HashMap();
      // One inner map per component: build it, store it under the component name, then start a new
      // HashMap for the next component.
      Map methods = new HashMap();
      methods.put("setVisible", void_param);
      methods.put("updateBodyView", void_void);
      methods.put("updateView", void_void);
      methods.put("setHeight", void_param);
      methods.put("setStyle", void_param);
      componentMethods.put("DBody", methods);
      // A new map is required here; reusing the old one would put DBody's entries and DButton's
      // entries in the same map object, so both names would expose every method added later.
      methods = new HashMap();
      methods.put("setBackgroundImageList", void_param);
      methods.put("setVisible", void_param);
      methods.put("setEnable", void_param);
      methods.put("setText", void_param);
      methods.put("setIconImageList", void_param);
      methods.put("setBorderBottomWidth", void_param);
      methods.put("setHeight", void_param);
      methods.put("setBorderRightColor", void_param);
      methods.put("setBorderLeftColor", void_param);
      methods.put("setColor", void_param);
      methods.put("setFontWeight", void_param);
      methods.put("setBackgroundColor", void_param);
      methods.put("setStyle", void_param);
      methods.put("setPaddingRight", void_param);
      methods.put("setTextAlign", void_param);
      methods.put("setDisplay", void_param);
      methods.put("setPressedColor", void_param);
      methods.put("setPressedTextColor", void_param);
      methods.put("setWidth", void_param);
      // getRect is declared with a STRING result and no argument, so whatever rectangle it reports
      // reaches the caller as text.
      methods.put("getRect", string_void);
      methods.put("getText", string_void);
      methods.put("setBackgroundImage", void_param);
      methods.put("setMaxLine", void_param);
      // The only DButton entry with a string array result:
      // get("DButton").get("getBackgroundImageList") gives string_arrary_void, a STR_ARRAY result
      // taking zero arguments.
      methods.put("getBackgroundImageList", string_arrary_void);
      methods.put("setRight", void_param);
      methods.put("setDisableTextColor", void_param);
      methods.put("getCaption", string_void);
      componentMethods.put("DButton", methods);
      methods = new HashMap();
      methods.put("setText", void_param);
      // getSelect yields BOOL with no argument, while setSelect and setSelectNoEvent each take one
      // argument and return nothing.
      methods.put("getSelect", bool_void);
      methods.put("setSelect", void_param);
      methods.put("setEnable", void_param);
      methods.put("setVisible", void_param);
      methods.put("setSelectNoEvent", void_param);
      componentMethods.put("DCheckBox", methods);
      methods = new HashMap();
      methods.put("setText", void_param);
      methods.put("setColor", void_param);
      methods.put("setVisible", void_param);
      methods.put("setEnable", void_param);
      methods.put("setStyle", void_param);
      methods.put("setDisplay", void_param);
      methods.put("setBorderBottomColor", void_param);
      methods.put("setBackgroundImage", void_param);
      methods.put("setBorderBottomWidth", void_param);
      methods.put("setHeight", void_param);
      methods.put("setNumberFormatter", void_param);
      methods.put("setColorFormatter", void_param);
      methods.put("setSignFormatter", void_param);
      methods.put("getText", string_void);
      methods.put("getEnable", bool_void);
      methods.put("setPlaceholder", void_param);
      methods.put("setPaddingTop", void_param);
      methods.put("getRect", string_void);
      methods.put("updateView", void_void);
      componentMethods.put("DLabel", methods);
      methods = new HashMap();
      methods.put("setBorderWidth", void_param);
      methods.put("setBorderColor", void_param);
      methods.put("setBackgroundColor", void_param);
      methods.put("setStyle", void_param);
      methods.put("setHeight", void_param);
      methods.put("setDisplay", void_param);
      methods.put("setTop", void_param);
      methods.put("setVisible", void_param);
      methods.put("setEnable", void_param);
      methods.put("setBackgroundImage", void_param);
      // DDiv's getHeight is registered with a STRING result, not INT, so a height arrives as text;
      // getVisible beside it is BOOL.
      methods.put("getHeight", string_void);
      methods.put("getVisible", bool_void);
      methods.put("getRect", string_void);
      methods.put("updateBodyView", void_void);
      methods.put("setUseFlickingEvent", void_param);
      methods.put("updateView", void_void);
      methods.put("setWidth", void_param);
      methods.put("setOrderChangeView", void_param);
      methods.put("setBorderRightColor", void_param);
      componentMethods.put("DDiv", methods);
      methods = new HashMap();
      methods.put("setList", void_param);
      methods.put("setVisible", void_param);
      methods.put("setEnable", void_param);
      methods.put("setIconImageList", void_param);
      methods.put("setItemShowCount", void_param);
      methods.put("setMainBackgroundImageList", void_param);
      methods.put("setSelectedIndex", void_param);
      methods.put("setEnableButtonCombo", void_param);
      // Both DSelect lookups, getSelectedIndex and getItemCount, return INT with no argument,
      // while getSelectedItem returns STRING.
      methods.put("getSelectedIndex", int_void);
      methods.put("getSelectedItem", string_void);
      methods.put("setSelectedIndexNoEvent", void_param);
      methods.put("getList", string_arrary_void);
      methods.put("getItemCount", int_void);
      methods.put("getEnableButtonCombo", bool_void);
      methods.put("getEnable", bool_void);
      methods.put("getId", string_void);
      methods.put("closeList", void_void);
      componentMethods.put("DSelect", methods);
      // DSelectFooter and DSelectHeader each map only setHeight, so any other method name under
      // them looks up to null.
      methods = new HashMap();
      methods.put("setHeight", void_param);
      componentMethods.put("DSelectFooter", methods);
      methods = new HashMap();
      methods.put("setHeight", void_param);
      componentMethods.put("DSelectHeader", methods);
      methods = new HashMap();
      methods.put("setSrc", void_param);
      methods.put("setVisible", void_param);
      methods.put("setEnable", void_param);
      methods.put("setBackgroundImage", void_param);
      methods.put("setDisplay", void_param);
      methods.put("setUseClickEvent", void_param);
      methods.put("getVisible", bool_void);
      componentMethods.put("DImage", methods);
      methods = new HashMap();
      methods.put("setBackgroundImageList", void_param);
      methods.put("setVisible", void_param);
      methods.put("setEnable", void_param);
      methods.put("setColor", void_param);
      methods.put("setDisplay", void_param);
      methods.put("setIconImageList", void_param);
      methods.put("setTextList", void_param);
      methods.put("setToggleIndex", void_param);
      methods.put("setToggleMaxCount", void_param);
      methods.put("getEnable", bool_void);
      // getToggleIndex is INT with no argument, whereas setToggleIndex and setToggleIndexNoEvent
      // take the index as their single argument.
      methods.put("getToggleIndex", int_void);
      methods.put("setToggleIndexNoEvent", void_param);
      methods.put("setStyle", void_param);
      methods.put("setHeight", void_param);
      componentMethods.put("DToggleButton", methods);
      methods = new HashMap();
      // DGrid has the largest map; six of its getters take one argument (getRowDataList,
      // getHdrCellAttr, getCellAttr, getCheckedRowCount, getCheckedIndexList, getCheckStateList),
      // unlike most getters elsewhere.
      methods.put("setRealtimeDataList", void_param);
      methods.put("setGridDataList", void_param);
      methods.put("setGridDataListDelay", void_param);
      methods.put("setVisible", void_param);
      methods.put("setEnable", void_param);
      methods.put("setVerticalScrollEnable", void_param);
      methods.put("clearGrid", void_void);
      methods.put("clearGridWithoutReload", void_void);
      methods.put("setAttrUsingEditGrid", void_param);
      methods.put("refreshGrid", void_void);
      methods.put("updateBodyView", void_void);
      methods.put("setRealtimeDKey", void_param);
      methods.put("setDisplay", void_param);
      methods.put("clearGridData", void_void);
      // For example, get("DGrid").get("getRowDataList") gives string_arrary_param, a STR_ARRAY
      // result taking one argument, whereas getGridDataList below gives string_arrary2_void, a
      // STR_ARRAY_ARRAY result taking none.
      methods.put("getRowDataList", string_arrary_param);
      methods.put("getGridDataList", string_arrary2_void);
      methods.put("getHdrCellAttr", string_param);
      methods.put("setHdrCellAttr", void_param);
      methods.put("getCellAttr", string_param);
      methods.put("setCellAttr", void_param);
      methods.put("setCellTextAttribute", void_param);
      methods.put("setHdrCellAttrUsingSort", void_param);
      methods.put("setCellAttrHeaderCellIndex", void_param);
      methods.put("setHeaderTitle", void_param);
      methods.put("setRowDataList", void_param);
      methods.put("setCheckState", void_param);
      methods.put("clearGridDataWithoutReload", void_void);
      methods.put("setHeight", void_param);
      methods.put("setCheckStateList", void_param);
      methods.put("setHeaderCheckState", void_param);
      // getCheckedRowCount is the sole int_int entry, an INT result taking one argument;
      // getGridDataListCount and getSelectedRowIndex further down return INT with no argument.
      methods.put("getCheckedRowCount", int_int);
      methods.put("getCheckedIndexList", string_arrary_param);
      methods.put("getGridDataListCount", int_void);
      methods.put("setRowBackColor", void_param);
      methods.put("setAttrFixedRowCount", void_param);
      methods.put("setSelectedRowIndex", void_param);
      methods.put("insertRow", void_param);
      methods.put("removeRow", void_param);
      methods.put("setCellData", void_param);
      methods.put("setAttrUsingGroup", void_param);
      methods.put("setAttrGroupLayout", void_param);
      methods.put("setHdrAttrFixedColCount", void_param);
      methods.put("setRowAttrFixedColCount", void_param);
      methods.put("setAttrGridContentWidth", void_param);
      methods.put("setAttrGroupIdList", void_param);
      methods.put("setAttrGroupWidthList", void_param);
      methods.put("setHdrCellAttrGroupId", void_param);
      methods.put("getCheckStateList", string_arrary_param);
      methods.put("setCellAttrSubCompAttr", void_param);
      methods.put("setScrollToRow", void_param);
      methods.put("setAttrUsingPullToRefresh", void_param);
      methods.put("getSelectedRowIndex", int_void);
      componentMethods.put("DGrid", methods);
      methods = new HashMap();
      methods.put("setRealData", void_param);
      methods.put("setBlockConfig", void_param);
      methods.put("setChartData", void_param);
      methods.put("setCodePriceData", void_param);
      methods.put("setDrawingToolConfig", void_param);
      methods.put("setGlobalImagePath", void_param);
      methods.put("setGlobalText", void_param);
      methods.put("setGridLineConfig", void_param);
      methods.put("clearData", void_void);
      methods.put("getBlockConfig", string_void);
      methods.put("getId", string_void);
      methods.put("setMarketGraphList", void_param);
      methods.put("setChartConfig", void_param);
      methods.put("getChartConfig", string_void);
      methods.put("setCalculatorType", void_param);
      methods.put("setFinanceData", void_param);
      methods.put("setFinanceGraphList", void_param);
      // getDrawDataCountConfig returns INT with no argument, while setDrawDataCountConfig at the
      // end of this map takes one and returns nothing; the other DChart getters return STRING.
      methods.put("getDrawDataCountConfig", int_void);
      methods.put("setChartSubConfig", void_param);
      methods.put("redraw", void_void);
      methods.put("setVisible", void_param);
      methods.put("setDrawDataCountConfig", void_param);
      componentMethods.put("DChart", methods);
      methods = new HashMap();
      methods.put("hideKeyboard", void_void);
      methods.put("setText", void_param);
      methods.put("getText", string_void);
      methods.put("setEnable", void_param);
      methods.put("showKeyboard", void_void);
      componentMethods.put("DInput", methods);
      methods = new HashMap();
      methods.put("setPWTextMark", void_param);
      methods.put("setShowTransKey", void_param);
      methods.put("setEncData", void_param);
      // getDecData and getEncData both return STRING with no argument; isShowTransKey is the BOOL
      // counterpart of setShowTransKey.
      methods.put("getDecData", string_void);
      methods.put("setEnable", void_param);
      methods.put("setText", void_param);
      methods.put("setType", void_param);
      methods.put("isShowTransKey", bool_void);
      methods.put("onTransKeyDone", void_void);
      methods.put("getEncData", string_void);
      methods.put("setMaxLength", void_param);
      componentMethods.put("DPWInput", methods);
      methods = new HashMap();
      methods.put("setValue", void_param);
      componentMethods.put("DBalanceGaugeGraph", methods);
      methods = new HashMap();
      methods.put("getDeviceName", string_void);
      methods.put("getOrientation", string_void);
      methods.put("getScreenSize", string_void);
      methods.put("setRotate", void_param);
      methods.put("isNeedUpdateV3", bool_void);
      methods.put("startV3", void_void);
      methods.put("startV3Threat", void_void);
      methods.put("getNavigationBar", bool_void);
      methods.put("getDeviceId", string_void);
      methods.put("getDeviceIDForEzcert", string_void);
      methods.put("getMemoryStat", string_void);
      // extendScreenVisible is the only bool_param entry anywhere in the table: a BOOL result that
      // takes one argument, unlike the other DDeviceManager getters, which take none.
      methods.put("extendScreenVisible", bool_param);
      methods.put("getPhoneScaledScreenSize", string_void);
      methods.put("isTablet", bool_void);
      methods.put("getOsVer", string_void);
      componentMethods.put("DDeviceManager", methods);
      methods = new HashMap();
      methods.put("clearPushParseInfo", void_void);
      methods.put("setPushParseInfo", void_param);
      // getBadgeCount returns INT with no argument; the other three DPushManager entries return
      // nothing.
      methods.put("getBadgeCount", int_void);
      methods.put("ignoreForegroundPushEffect", void_param);
      componentMethods.put("DPushManager", methods);
      methods = new HashMap();
      methods.put("getDeviceAutoRotate", bool_void);
      methods.put("getRotateLock", bool_void);
      methods.put("lockRotate", void_void);
      methods.put("unlockRotate", void_void);
      methods.put("setRotateEvent", void_param);
      methods.put("stateLock", void_param);
      componentMethods.put("DSensorManager", methods);
      methods = new HashMap();
      // isShowPopup is typed BOOL with no argument, while getUseAnimation below is typed STRING
      // with no argument.
      methods.put("isShowPopup", bool_void);
      methods.put("hidePopup", void_void);
      methods.put("setHeight", void_param);
      methods.put("showPopup", void_void);
      methods.put("setPosition", void_param);
      methods.put("setTop", void_param);
      methods.put("setBackgroundImage", void_param);
      methods.put("setUseAnimation", void_param);
      methods.put("setLeft", void_param);
      methods.put("updateView", void_void);
      methods.put("getUseAnimation", string_void);
      componentMethods.put("DPopup", methods);
      methods = new HashMap();
      methods.put("setSelectedItemIndex", void_param);
      methods.put("setVisible", void_param);
      methods.put("setScrollIndex", void_param);
      // getTextList is a string array with no argument and getSelectedItemIndex is INT with no
      // argument; their setters each take one argument.
      methods.put("getTextList", string_arrary_void);
      methods.put("getSelectedItemIndex", int_void);
      methods.put("setSelectedItemIndexNoEvent", void_param);
      methods.put("baseTabList", void_param);
      methods.put("setTextList", void_param);
      methods.put("setScreenShowCount", void_param);
      methods.put("setCount", void_param);
      methods.put("updateView", void_void);
      methods.put("getVisible", bool_void);
      componentMethods.put("DTabbar", methods);
      methods = new HashMap();
      methods.put("setStyle", void_param);
      methods.put("setBackgroundImageList", void_param);
      methods.put("setColor", void_param);
      methods.put("getHeight", string_void);
      methods.put("setEnable", void_param);
      methods.put("setText", void_param);
      componentMethods.put("DTab", methods);
      methods = new HashMap();
      // hideIndicator and hideProgress take no argument, yet hideFloatingButton, showIndicator and
      // showFloatingButton each take one; every DPopupManager entry returns nothing.
      methods.put("hideIndicator", void_void);
      methods.put("hideProgress", void_void);
      methods.put("setProgressLoadingText", void_param);
      methods.put("showProgress", void_void);
      methods.put("showToastPopup", void_param);
      methods.put("hideFloatingButton", void_param);
      methods.put("showIndicator", void_param);
      methods.put("showFloatingButton", void_param);
      componentMethods.put("DPopupManager", methods);
      methods = new HashMap();
      methods.put("setCenterPos", void_param);
      methods.put("setUseOnScroll", void_param);
      methods.put("setVisible", void_param);
      methods.put("getRect", string_void);
      methods.put("setHeight", void_param);
      methods.put("setScrollFrameOffset", void_param);
      // getScrollRect takes one argument and returns STRING, unlike getRect above it, which takes
      // none.
      methods.put("getScrollRect", string_param);
      methods.put("updateView", void_void);
      componentMethods.put("DScrollView", methods);
      methods = new HashMap();
      methods.put("startTranslateAnimation", void_param);
      componentMethods.put("DAnimationManager", methods);
      methods = new HashMap();
      methods.put("setRowCnt", void_param);
      methods.put("setHeight", void_param);
      methods.put("setDataList", void_param);
      methods.put("setSelectedItemIndexNoEvent", void_param);
      methods.put("refresh", void_void);
      componentMethods.put("DDragtable", methods);
      methods = new HashMap();
      methods.put("setUrl", void_param);
      methods.put("clearWebView", void_void);
      methods.put("setZoomLevel", void_param);
      methods.put("setHtmlString", void_param);
      // setScrollTop is registered with no argument: a lookup gives void_void, so the set prefix
      // does not imply an argument here.
      methods.put("setScrollTop", void_void);
      componentMethods.put("DWebView", methods);
      methods = new HashMap();
      // get("DCalculateManager").get("calculation") and
      // get("DFormatManager").get("numberFormatter") each give string_param, a STRING result
      // taking one argument.
      methods.put("calculation", string_param);
      componentMethods.put("DCalculateManager", methods);
      methods = new HashMap();
      methods.put("numberFormatter", string_param);
      componentMethods.put("DFormatManager", methods);
      methods = new HashMap();
      methods.put("setPriceData", void_param);
      componentMethods.put("DCandle", methods);
      methods = new HashMap();
      // checkAllPermissionsAreGranted returns BOOL with no argument, and it is the single entry
      // for DPermissionManager.
      methods.put("checkAllPermissionsAreGranted", bool_void);
      componentMethods.put("DPermissionManager", methods);
      methods = new HashMap();
      // All three DGlobalManager entries are void_void: no argument and no result.
      methods.put("preloadChart", void_void);
      methods.put("setRemoveLauncherView", void_void);
      methods.put("showContactsPick", void_void);
      componentMethods.put("DGlobalManager", methods);
      // Assigned last, once every component map has been stored under its name.
      directAccessMethods = componentMethods;
   }
}
