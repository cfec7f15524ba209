/*
 * Computes the screen area an activity can draw in, and the top-left offset past system bars. On
 * API 30 and above it reads WindowMetrics and their insets directly. On older versions
 * getVisibleDisplaySize combines the decor view's root insets with display cutout insets, falls
 * back to system resource dimensions through hasNavigationBar, getStatusBarHeight and
 * getNavigationBarHeight when insets are zero, and subtracts the result from getRealDisplaySize. A
 * separate routine reverses a character-wise XOR transform.
 */
package com.quarira.transkey.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.quarira.transkey.ProviderStrings;
import com.quarira.transkey.crypto.SecurityProvider;

/**
 * Final with a private constructor, so it is used only through its static methods.
 */
public final class ScreenUtil {

    /**
     * 전체 화면 사이즈 (네비게이션, 상태바 포함) 반환
     * API 스펙에 맞춰서 분리 처리
     */
    private static Point getRealDisplaySize(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        Point outPoint = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
            // On API 30+ the current window bounds are taken whole, with no insets removed.
            Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            outPoint.x = bounds.width();
            outPoint.y = bounds.height();
        } else { // API 29 이하
            Display display = wm.getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            // getRealMetrics gives the full display size, while getMetrics may report a smaller
            // area; hasNavigationBar relies on that difference.
            display.getRealMetrics(realMetrics);
            outPoint.x = realMetrics.widthPixels;
            outPoint.y = realMetrics.heightPixels;
        }
        return outPoint;
    }

    /**
     * 네비게이션바 존재 구분
     */
    private static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;

        //1. 리소스 설정값 확인
        final String resourceName = SecurityProvider.decode("");
        Resources resources = context.getResources();
        // A system boolean resource is looked up by decoded name, type and package; if it exists
        // and is true, the size comparison below is skipped.
        int id = resources.getIdentifier(resourceName, ProviderStrings.decode(""), SecurityProvider.decode(""));
        // getIdentifier returns 0 for a missing resource, so only a positive id is read.
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
            if (hasNavigationBar) {
                return hasNavigationBar;
            }
        }

        //2. 전체 화면 크기와 앱 화면 크기 비교
        WindowManager wm = (WindowManager) context.getSystemService(ProviderStrings.decode(""));
        // Without a window manager the result stays false, even if the resource check already ran.
        if (wm == null) {
            return hasNavigationBar;
        }
        Display display = wm.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        display.getMetrics(metrics);
        // 전체 크기에서 차이 나는 영역이 있으면 해당 영역을 navigation bar로 판단
        if ((realMetrics.heightPixels - metrics.heightPixels) > 0
                || (realMetrics.widthPixels - metrics.widthPixels) > 0) {
            hasNavigationBar = true;
        }
        return hasNavigationBar;
    }

    /**
     * 가용 스크린 사이즈 =  전체 스크린 사이즈 - (status_bar, navigation_bar)
     */
    public static Point getVisibleDisplaySize(Activity activity) {
        Point outPoint = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
            WindowManager wm = activity.getWindowManager();
            WindowMetrics wmc = wm.getCurrentWindowMetrics();
            WindowInsets windowInsets = wmc.getWindowInsets();

            // Combining systemBars and displayCutout in one mask yields the larger inset per side,
            // so an area covered by both is subtracted once.
            android.graphics.Insets safeInsets = windowInsets.getInsets(
                    android.view.WindowInsets.Type.systemBars() | android.view.WindowInsets.Type.displayCutout()
            );

            //전체 스크린 사이즈 - (status_bar, navigation_bar) = 가용 스크린 사이즈
            Rect bounds = wmc.getBounds();

            int screenWidth;
            int screenHeight;
            // Example: bounds 1080x2400 with top inset 80 and bottom inset 63 give 1080x2257.
            screenWidth = bounds.width() - safeInsets.left - safeInsets.right;
            screenHeight = bounds.height() - safeInsets.top - safeInsets.bottom;

            outPoint.x = screenWidth;
            outPoint.y = screenHeight;
        } else { // API 29 이하
            // 안드로이드의 기본 동작은 display는 전체를 차지하고있고, 그 위에 상태바와 네비게이션 바가 겹쳐있는 형태임
            // 전체 화면에서 status, navigation 만큼 빼줘야함(이 떄 navigation은 현재 방향에 따라 height, width를 빼줘야함)

            int statusBarHeight = 0;
            int navigationBarHeight = 0;
            int navigationBarLeft = 0;
            int navigationBarRight = 0;

            int cutoutTop = 0;
            int cutoutBottom = 0;
            int cutoutLeft = 0;
            int cutoutRight = 0;

            View decorView = activity.getWindow().getDecorView();
            // getRootWindowInsets returns the last dispatched insets and is null before the view
            // is attached; then every value below stays 0 and the resource fallbacks decide.
            decorView.requestApplyInsets();
            WindowInsets insets = decorView.getRootWindowInsets();

            if (insets != null) {
                int insetLeft = insets.getSystemWindowInsetLeft();
                int insetTop = insets.getSystemWindowInsetTop();
                int insetRight = insets.getSystemWindowInsetRight();
                int insetBottom = insets.getSystemWindowInsetBottom();

                //API 29, 28
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();

                    if (displayCutout != null) {
                        cutoutTop = displayCutout.getSafeInsetTop();
                        cutoutBottom = displayCutout.getSafeInsetBottom();
                        cutoutLeft = displayCutout.getSafeInsetLeft();
                        cutoutRight = displayCutout.getSafeInsetRight();
                    }
                }

                // System window insets and cutout safe insets are added per side.
                statusBarHeight = insetTop + cutoutTop;
                navigationBarHeight = insetBottom + cutoutBottom;
                navigationBarLeft = insetLeft + cutoutLeft;
                navigationBarRight = insetRight + cutoutRight;
            }

            // 인셋 값이 0이면 리소스에 정의된 값으로 대체
            if (statusBarHeight == 0) {
                statusBarHeight = getStatusBarHeight(activity);
            }
            // Outside landscape, the resource height is taken as a bottom bar only when no side
            // reported any navigation inset.
            if (navigationBarHeight == 0 && navigationBarLeft == 0 && navigationBarRight == 0 && hasNavigationBar(activity)
                    && activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                navigationBarHeight = getNavigationBarHeight(activity);
            }
            if (navigationBarLeft == 0 && navigationBarRight == 0 && hasNavigationBar(activity)
                    && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the bar height goes into navigationBarLeft; only the width is
                // reduced, so the side chosen does not change the result.
                navigationBarLeft = getNavigationBarHeight(activity);
            }

            int screenWidth;
            int screenHeight;

            //realDisplay 크기: 화면의 전체 크기 (상태,내비게이션 포함 전체 스크린크기)
            Point realDisplaySize = getRealDisplaySize(activity);

            // Example: landscape real size 2400x1080, bar 126 on the left and status bar 63 give
            // 2274x1017.
            screenWidth = realDisplaySize.x - navigationBarLeft - navigationBarRight;
            screenHeight = realDisplaySize.y - statusBarHeight - navigationBarHeight;

            outPoint.x = screenWidth;
            outPoint.y = screenHeight;
        }

        return outPoint;
    }

    /**
     * 시스템 바와 디스플레이 컷아웃을 제외한 화면 원점 좌표 반환
     */
    public static Point getSystemInsetsOrigin(Activity activity) {
        Point outPoint = new Point(0, 0);

        // Below API 35 the origin stays (0,0); from 35 it is the left and top of the same combined
        // insets getVisibleDisplaySize subtracts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // API 35
            WindowManager wm = activity.getWindowManager();
            WindowMetrics wmc = wm.getCurrentWindowMetrics();
            WindowInsets windowInsets = wmc.getWindowInsets();

            android.graphics.Insets safeInsets = windowInsets.getInsets(
                    android.view.WindowInsets.Type.systemBars() | android.view.WindowInsets.Type.displayCutout()
            );

            outPoint.x = safeInsets.left;
            outPoint.y = safeInsets.top;
        }

        return outPoint;
    }

    /**
     * NavigationBar 높이 반환
     */
    private static int getNavigationBarHeight(Context context) {
        int height = 0;

        Resources resources = context.getResources();
        int orientation = resources.getConfiguration().orientation;
        // Portrait uses one decoded resource name; landscape, square and undefined orientations
        // all use the other.
        final String navbarNameVer = orientation == Configuration.ORIENTATION_PORTRAIT ? SecurityProvider.decode("") : ProviderStrings.decode("");
        int id = resources.getIdentifier(navbarNameVer, SecurityProvider.decode(""), ProviderStrings.decode(""));
        // A missing resource leaves the height at 0, so the caller subtracts nothing.
        if (id > 0) {
            height = resources.getDimensionPixelSize(id);
        }
        return height;
    }

    /**
     * StatusBar 높이 반환
     */
    private static int getStatusBarHeight(Context context) {
        int height = 0;
        Resources resources = context.getResources();
        // Same lookup pattern as getNavigationBarHeight, returning 0 when the resource is absent.
        int id = resources.getIdentifier(ProviderStrings.decode(""), SecurityProvider.decode(""), ProviderStrings.decode(""));
        if (id > 0) {
            height = resources.getDimensionPixelSize(id);
        }
        return height;
    }

    /**
     * 인스턴스 생성 방지
     */
    private ScreenUtil() {
    }

    public static String decodeString(Object object) {
        // A non-String argument throws ClassCastException, and null fails on toCharArray.
        String str = (String) object;
        char[] charArray = str.toCharArray();
        int index = charArray.length - 1;

        // 끝에서부터 한 글자씩 번갈아 다른 XOR 키 적용
        while (index >= 0) {
            charArray[index] ^= 'O';  // 'O'(0x4F)로 XOR
            if (--index >= 0) {
                charArray[index] ^= 'W';  // 'W'(0x57)로 XOR
            } else {
                // An odd length ends on an 'O' step at index 0, so the loop stops here.
                break;
            }
            // A second decrement moves past the pair just handled.
            index--;
        }

        return new String(charArray);
    }
}
