/*
 * Process-wide singleton holding state shared between ZentetroView and its fragments: the fragment
 * listener, header strings, a recommend list and a menu version. getMenuVer and getMenuList prefer
 * the fields and fall back to reading the menu database through DBHelper; neither stores what it
 * read, so each miss queries the database again. It also maps menu database error codes to
 * messages and defines result codes used on the engine callback path.
 */
package com.zentetro.sdk.presentation;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.zentetro.sdk.project.data.response.MenuData;
import com.zentetro.sdk.project.db.DBHelper;

import java.util.ArrayList;

public class ZentetroViewModel {

    public static class ERROR {
        public static final int MENU_DB_VERSION_FAIL = 1002;
        public static final int MENU_DB_LIST_FAIL = 1100;
    }

    public static class CODE {
        /**
         * ZentetroView answers this code by sending the utterance string to the NLP API.
         */
        public static final int UTTERANCE = 200001;
        public static final int START_STT = 200002;
    }

    public FragmentListener fragmentListener;
    public ArrayList<MenuData> recommendList;
    public ArrayList<String> headerViewList;

    public String menuVer;

    public static ZentetroViewModel getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The holder loads on the first getInstance call, so the instance is created lazily and only
     * once under JVM class initialization.
     */
    public static class LazyHolder {
        private static final ZentetroViewModel INSTANCE = new ZentetroViewModel();

        private LazyHolder() {}
    }

    /**
     * Codes other than the two defined fall back to a general menu DB access message.
     */
    public String getErrorMsg(int errorCode) {
        switch (errorCode) {

            case ERROR.MENU_DB_VERSION_FAIL:
                return "MenuDB 버전 정보 조회 실패";

            case ERROR.MENU_DB_LIST_FAIL:
                return "MenuDB 매뉴명 조회 실패";

            default:
                return "메뉴DB 접근 실패";
        }
    }

    public String getMenuVer(Context context) {
        String menuVersion = "";

        if(TextUtils.isEmpty(menuVer)) {
            DBHelper dbHelper = new DBHelper();
            menuVersion = dbHelper.getMenuVersion(context);
        } else {
            menuVersion = menuVer;
        }

        return menuVersion;
    }

    public ArrayList<MenuData> getMenuList(Context context) {
        ArrayList<MenuData> menuList;

        if(recommendList == null || recommendList.isEmpty()) {
            DBHelper dbHelper = new DBHelper();
            menuList = dbHelper.getMenuList(context);
        } else {
            menuList = recommendList;
        }

        return menuList;
    }

    public interface FragmentListener {
        void onBackPress(Fragment fragment);
        void addMainView();
        void addKeypadView(boolean isNower, String hint, String cacheText);
    }

}
