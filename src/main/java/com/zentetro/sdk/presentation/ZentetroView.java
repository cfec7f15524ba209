/*
 * Hosts the Zentetro voice screen inside a FrameLayout: launch checks the record-audio permission,
 * sets up listeners and configuration, starts the SDK engine and places MainFragment in the inner
 * container. The host must call setFragmentManager and any listeners before launch. It must also
 * forward onRequestPermissionsResult and onActivityResult from its Activity, so the permission and
 * settings paths can retry launch or tear the view down. Engine results flow through
 * engineCallback: error codes show a dialog or are logged, an utterance triggers an NLP request,
 * and the NLP reply reaches resultListener. onClear drops the engine; onDestroy also unregisters
 * fragment callbacks and either notifies viewListener or finishes the Activity.
 */
package com.zentetro.sdk.presentation;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zentetro.sdk.ZentetroConfig;
import com.zentetro.sdk.ZentetroSDK;
import com.zentetro.sdk.R;
import com.zentetro.sdk.core.ZentetroEngine;
import com.zentetro.sdk.data.response.ErrorData;
import com.zentetro.sdk.presentation.main.MainFragment;
import com.zentetro.sdk.project.api.CustomAPI;
import com.zentetro.sdk.project.data.response.AppVersionResponse;
import com.zentetro.sdk.project.data.response.NLPResponse;
import com.zentetro.sdk.project.db.DBHelper;
import com.zentetro.sdk.ui.comm.ComDialogBuilder;
import com.zentetro.sdk.ui.comm.OnCommDlgClickListener;
import com.zentetro.sdk.utils.Logger;
import com.zentetro.sdk.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ZentetroView extends FrameLayout implements View.OnClickListener {

    /**
     * Only RECORD_AUDIO is requested, and launch and onActivityResult both test this same array.
     */
    private final String[] PERMISSION = { Manifest.permission.RECORD_AUDIO };
    /**
     * Matched in onRequestPermissionsResult, so the host Activity must pass its request code
     * through unchanged for launch to resume.
     */
    private final int PERMISSION_REQUEST_CODE = 1234321;
    /**
     * Request code for the app-details settings screen; onActivityResult re-checks the permission
     * only when this code comes back.
     */
    private final int SETTING_REQUEST_CODE = 4321234;

    /**
     * Also published to the ZentetroViewModel singleton, so other code reaches this view through
     * it; a new instance replaces it on every launch.
     */
    ZentetroViewModel.FragmentListener fragmentListener;
    KeypadListener keypadListener;
    ViewListener viewListener;
    ResultListener resultListener;
    ErrorListener errorListener;

    FrameLayout mainFrameLayout;

    ZentetroEngine.Callback engineCallback;

    /**
     * Must be set before launch, which destroys the view when it is null; clearStack and
     * getTopFragmentTag use it without a null check.
     */
    FragmentManager fragmentManager;

    /**
     * Kept so the previous registration can be removed on relaunch and again in onDestroy.
     */
    FragmentManager.FragmentLifecycleCallbacks lifecycleCallbacks;

    public ZentetroView(Context context) {
        super(context);

        init();
    }

    public ZentetroView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ZentetroView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Runs from every constructor; the cast means any context other than an AppCompatActivity
     * fails with ClassCastException at construction.
     */
    private void init() {
        initView();

        setWhiteStatusBarMode((AppCompatActivity) getContext(), false);
        setVisibility(VISIBLE);
    }

    /**
     * The order matters: permission gate, fragment manager check, listener wiring, configuration
     * and engine init, callback registration, and only then the main fragment, so the fragment
     * starts with the engine already set up.
     */
    public void launch() {

        // When checkDePermission returns true, a permission request is issued and launch stops
        // here; it runs again from onRequestPermissionsResult once the user grants it.
        if(PermissionUtils.checkDePermission((Activity)getContext(), PERMISSION_REQUEST_CODE, PERMISSION)) {
            PermissionUtils.checkPermission((Activity) getContext(), PERMISSION_REQUEST_CODE, PERMISSION);
            return;
        }

        if(fragmentManager == null) {
            Logger.error("FragmentManager 를 설정해 주세요");
            onDestroy();
            return;
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dqv_white));

        // A back press and a keypad request without a keypadListener both end in onDestroy; with a
        // keypadListener the engine is cleared and control passes to it instead.
        fragmentListener = new ZentetroViewModel.FragmentListener() {
            @Override
            public void onBackPress(Fragment fragment) {
                Logger.dev("=====onBackPress=====");
                onDestroy();
                Logger.dev("onDestroy");
                Logger.dev("=====onBackPress=====");
            }

            @Override
            public void addMainView() {
                try {
                    MainFragment mainFragment = new MainFragment();
                    String	tag = "Main";

                    // commitAllowingStateLoss lets the replace go through even after the Activity
                    // has saved its state; any exception becomes a 999 engine result, so it
                    // surfaces through the same error dialog as API failures.
                    fragmentManager.beginTransaction()
                            .replace(mainFrameLayout.getId(), mainFragment, tag)
                            .commitAllowingStateLoss();
                } catch (Exception e) {
                    ZentetroSDK.getInstance().getEngine().onAPIResult(999, new ErrorData(1001, "화면 초기화 실패[" + e.getMessage() + "]"));
                }
            }

            @Override
            public void addKeypadView(boolean isNower, String hint, String cacheText) {
                if(keypadListener != null) {
                    onClear();
                    keypadListener.onKeypad();
                } else {
                    onDestroy();
                }
            }
        };

        ZentetroViewModel.getInstance().fragmentListener = fragmentListener;


        // Removing the earlier registration first keeps repeated launch calls from stacking
        // callbacks; the true argument also covers child fragments.
        if(lifecycleCallbacks != null) {
            fragmentManager.unregisterFragmentLifecycleCallbacks(lifecycleCallbacks);
        }
        lifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fragmentManager, Fragment fragment, Context context) {
                super.onFragmentAttached(fragmentManager, fragment, context);
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fragmentManager, Fragment fragment) {
                super.onFragmentViewDestroyed(fragmentManager, fragment);
            }
        };
        fragmentManager.registerFragmentLifecycleCallbacks(lifecycleCallbacks, true);

        // These static flags are written on every launch before the SDK init call, so any value
        // set elsewhere beforehand is overwritten here.
        ZentetroConfig.useCustomLogic = true;
        ZentetroConfig.useTTSSecurity = false;

        DBHelper dbHelper = new DBHelper();

        ZentetroConfig.sttUrl = ZentetroConfig.setting("zentetro.sttUrl", "http://203.0.113.10");
        ZentetroConfig.serviceUrl = ZentetroConfig.setting("zentetro.serviceUrl", "https://service.example");

        ZentetroSDK.getInstance().init(getContext(), null);
        ZentetroSDK.getInstance().getEngine().initEngine();

        // 메뉴 업데이트 이후 최신버전의 sqlite 를 서버로 업로드한다.
        // AppVersion 비교를 통해서 업로드 해야 할지 안할지를 결정함.
        CustomAPI.getInstance().init();

        Logger.setEnable(true);

        // Every engine result passes through here; the code checks are independent ifs, and any
        // cast or handling exception is logged rather than thrown back to the engine.
        engineCallback = new ZentetroEngine.Callback() {

            @Override
            public void onResult(int resultCode, Object data) {
                super.onResult(resultCode, data);

                try {

                    // Code 999 carries ErrorData; posting to the main looper makes the dialog run
                    // on the UI thread whichever thread delivered the result.
                    if(999 == resultCode){
                        ErrorData response = (ErrorData) data;

                        Logger.error(response.getCode() + "::" + response.getMsg());

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                ComDialogBuilder commonDialog = new ComDialogBuilder(getContext());
                                commonDialog.showConfirm(new OnCommDlgClickListener() {
                                            @Override
                                            public void onDismiss() {
                                                super.onDismiss();
                                                if(errorListener != null) {
                                                    onClear();

                                                    errorListener.onError(response.getCode(), response.getMsg());
                                                } else {
                                                    onDestroy();
                                                }
                                            }
                                        }
                                        , getContext().getString(R.string.dqv_api_error)
                                        , getContext().getString(R.string.dqv_return_app));
                            }
                        });
                    }

                    // Codes 998 and 10012 are only logged; nothing is shown to the user.
                    if(998 == resultCode || 10012 == resultCode) {
                        ErrorData errorData = (ErrorData) data;

                        Logger.error(errorData.getCode() + "::" + errorData.getMsg());
                    }

                    if(CustomAPI.CODE.API_CHECK_APP_VERSION == resultCode) {
                        AppVersionResponse response = (AppVersionResponse) data;

                        // Only a resultYN of "N", in any case, uploads the local menu database
                        // file with the current menu version; an empty or other value skips the
                        // upload.
                        if(!TextUtils.isEmpty(response.getResultYN()) && "N".equalsIgnoreCase(response.getResultYN())) {
                            CustomAPI.getInstance().uploadMenuDB(ZentetroViewModel.getInstance().getMenuVer(getContext()), dbHelper.getDBPath(getContext()));
                        }
                    }

                    if(CustomAPI.CODE.API_NLP == resultCode) {
                        NLPResponse response = (NLPResponse) data;

                        if(resultListener != null) {
                            resultListener.onResult(response.getScreenName(), response.getScreenNum(), response.getServiceType(), response.getUtterance());
                        }
                    }

                    // The utterance is sent to the NLP API with the menu version; the reply
                    // returns through this same callback under API_NLP and is forwarded to
                    // resultListener.
                    if(ZentetroViewModel.CODE.UTTERANCE == resultCode) {
                        String utterance = (String) data;
                        CustomAPI.getInstance().getNLPData(ZentetroViewModel.getInstance().getMenuVer(getContext()), utterance);
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }
            }

        };

        ZentetroSDK.getInstance().getEngine().addCallBack(engineCallback);

        // viewListener hears onAttached before the main fragment is added.
        if(viewListener != null) {
            viewListener.onAttached();
        }

        fragmentListener.addMainView();
    }

    /**
     * Removes all engine callbacks, engineCallback included, before releasing the engine; both
     * steps are skipped when getEngine returns null.
     */
    public void onClear() {
        if(null != ZentetroSDK.getInstance().getEngine()) {
            ZentetroSDK.getInstance().getEngine().clearCallBack();
            ZentetroSDK.getInstance().clearEngine();
        }

    }

    /**
     * Shared teardown for back press, permission denial, a missing fragment manager and error
     * dismissal; without a viewListener the host Activity is finished.
     */
    public void onDestroy() {
        onClear();

        if(fragmentManager != null && lifecycleCallbacks != null) {
            fragmentManager.unregisterFragmentLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }

        if(viewListener != null) {
            viewListener.onDetached();
        } else {
            ((Activity)getContext()).finish();
        }
    }

    /**
     * Inflating with attachToRoot false and then calling addView keeps the inflated root as the
     * single child whose main_fragment container receives MainFragment.
     */
    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_zentetro, this,false);

        mainFrameLayout = view.findViewById(R.id.main_fragment);

        addView(view);
    }

    // Methods

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setErrorListener(ErrorListener errorListener){
        this.errorListener = errorListener;
    }

    public void setKeypadListener(KeypadListener listener) {
        keypadListener = listener;
    }

    public void clearStack() {

        // The count is read once, so the loop pops exactly that many entries, e.g. 3 entries give
        // 3 immediate pops; the fragments still added are then removed one commit each.
        int size = fragmentManager.getBackStackEntryCount();

        if(size > 0) {
            for(int i=0; i < size; i++) {
                fragmentManager.popBackStackImmediate();
            }
        }

        if(fragmentManager.getFragments().size() > 0) {
            for(Fragment fragment : fragmentManager.getFragments()) {
                if(fragment != null) {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
        }
    }

    /**
     * Replaces the shared header list with a new list of the given strings; a null array leaves
     * the previous list in place.
     */
    public void setHearViewString(String...strings) {
        if(strings != null) {
            ZentetroViewModel.getInstance().headerViewList = new ArrayList<>(Arrays.asList(strings));
        }
    }

    /**
     * Treats the last entry of getFragments as the top fragment and returns its tag, or null when
     * no fragment is added.
     */
    private String getTopFragmentTag() {
        String tag = null;
        int size = fragmentManager.getFragments().size();

        if(size > 0) {
            Fragment fragment = fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
            tag = fragment.getTag();
        }

        return tag;
    }

    //----- permission request start -----

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any non-granted result opens a non-cancelable dialog: the left button destroys the view,
        // the right one opens this app's settings screen; full grant runs launch again.
        if(requestCode == PERMISSION_REQUEST_CODE) {

            if(!checkReqPermissionResult(grantResults)) {
                ComDialogBuilder commonDialog = new ComDialogBuilder(getContext());
                commonDialog.setCancelable(false);
                commonDialog.showAlert(new OnCommDlgClickListener() {
                                           @Override
                                           public void onLeftButton() {
                                               super.onLeftButton();

                                               onDestroy();
                                           }

                                           @Override
                                           public void onRightButton() {
                                               super.onRightButton();

                                               try {
                                                   Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getContext().getPackageName()));
                                                   ((Activity) getContext()).startActivityForResult(intent, SETTING_REQUEST_CODE);
                                               } catch (ActivityNotFoundException e) {
                                                   // If no settings screen can be started, the
                                                   // exception is only printed and nothing else
                                                   // happens.
                                                   e.printStackTrace();
                                               }
                                           }
                                       }, "다큐브SDK 실행을 위해선 오디오 권한이 필요합니다."
                                        , "취소", "설정");
            } else {
                launch();
            }
        }

    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Back from settings, the permission is checked again: still missing destroys the view,
        // otherwise launch restarts.
        if(requestCode == SETTING_REQUEST_CODE){
            if(PermissionUtils.checkDePermission((Activity) getContext(), PERMISSION_REQUEST_CODE, PERMISSION)) {
                onDestroy();
            } else {
                launch();
            }
        }
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * 권한 요청 결과 확인
     *
     * @param grantResults the grant results
     * @return boolean check req permission result
     */
    public boolean checkReqPermissionResult(int[] grantResults) {

        // An empty array skips the loop and yields true; {GRANTED, DENIED} returns false at the
        // second entry.
        for(int result : grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * isBlackBar only decides whether the status bar is painted white; dark icons are always
     * requested, through the insets controller on API 30 and up, else through UI flags that add a
     * light navigation bar from API 26.
     */
    public void setWhiteStatusBarMode(Activity activity, boolean isBlackBar) {
        int apiVersion = Build.VERSION.SDK_INT;

        // white status background
        if(!isBlackBar) activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.dqv_white));

        // white background, black status text
        if(apiVersion >= 30 && activity.getWindow() != null && activity.getWindow().getInsetsController() != null) {
            // API 30 이상
            activity.getWindow().getInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            // API 30 미만
            int uiFlags = apiVersion >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    /**
     * When set, onDetached is called from onDestroy in place of finishing the Activity.
     */
    public interface ViewListener {

        /**
         * 뷰 연결 시 호출*/
        void onAttached();

        /**
         * fragment 종료.*/
        void onDetached();

    }

    /**
     * When set, a keypad request clears the engine and then calls onKeypad; when not set, the view
     * is destroyed.
     */
    public interface KeypadListener {

        /**
         * 키패드 버튼 클릭시 콜백 */
        void onKeypad();
    }

    /**
     * Filled from NLPResponse screen name, screen number, service type and utterance, in that
     * order.
     */
    public interface ResultListener {

        /**
         * 인식결과 후처리...nlp 수신시 수신정보
         * @param screenName {@value} 현재 위치화면명  ex.주문 등
         * @param screenKey {@value} 서버에서 화면 구분자 ex.ORDER_MAIN
         * @param screenType {@value} 사용자 음성 종류
         * @param keyword {@value} 키워드를 제외한 발화문
         * SendScreenData*/
        void onResult(String screenName, String screenKey, String screenType, String keyword);

    }

    /**
     * Called only after the engine is cleared, once the API error dialog is dismissed.
     */
    public interface ErrorListener {

        /**
         * @param code {@value} 오류 코드
         * @param msg {@value} 오류 메세지*/
        void onError(int code, String msg);
    }
}
