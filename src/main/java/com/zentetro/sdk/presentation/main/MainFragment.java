/*
 * Runs the main voice screen: it fills a list with up to five suggested phrases and lets the user
 * start or stop the speech engine or switch to a keypad view. The mic and keypad buttons stay
 * disabled until the engine callback, registered in onAttach, reports either the app-version check
 * passing or the menu-info result. Either of those results starts the engine and enables the
 * buttons. Later result codes drive the utterance text and the Lottie equalizer. Both the
 * on-screen back button and the system back press call onClear, which stops the engine and
 * unregisters both callbacks, and then hand the fragment to the ViewModel's fragmentListener.
 */
package com.zentetro.sdk.presentation.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.zentetro.sdk.ZentetroSDK;
import com.zentetro.sdk.R;
import com.zentetro.sdk.core.ZentetroEngine;
import com.zentetro.sdk.presentation.ZentetroViewModel;
import com.zentetro.sdk.project.api.CustomAPI;
import com.zentetro.sdk.project.data.response.AppVersionResponse;
import com.zentetro.sdk.project.data.response.MenuData;
import com.zentetro.sdk.ui.comm.ComDialogBuilder;
import com.zentetro.sdk.ui.comm.OnCommDlgClickListener;
import com.zentetro.sdk.utils.ZentetroUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MainFragment extends Fragment {

    LinearLayoutCompat recommendList;
    ImageView btnMic;
    TextView btnKeypad;
    TextView utterance;
    LottieAnimationView equalizer;

    OnBackPressedCallback onBackPressedCallback;

    View rootView;
    ZentetroEngine.Callback engineCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zentetro_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        initView(view);
    }

    /**
     * Called from onViewCreated and again on every configuration change. Each run rebuilds the
     * suggestions, disables the buttons and repeats the version check.
     */
    private void initView(View v) {
        recommendList = v.findViewById(R.id.recommend_list);
        btnMic = v.findViewById(R.id.btn_main_mic);
        btnKeypad = v.findViewById(R.id.btn_main_keypad);
        utterance = v.findViewById(R.id.utterance);
        equalizer = v.findViewById(R.id.equalizer);

        // 백버튼
        v.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClear();
                ZentetroViewModel.getInstance().fragmentListener.onBackPress(MainFragment.this);
            }
        });

        btnMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mic button toggles the engine based on isRunning. Stopping also resets the
                // utterance text and clears the equalizer image.
                if(ZentetroSDK.getInstance().getEngine().isRunning()){
                    stopEngine();
                }else{
                    startEngine();
                }
            }
        });

        btnKeypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears first, so the engine is stopped and this fragment's callbacks are removed
                // before the keypad view takes over.
                onClear();
                ZentetroViewModel.getInstance().fragmentListener.addKeypadView(true,"", "");
            }
        });


        // 추천 키워드 추가
        List<String> suffixes = new ArrayList<>();
        suffixes.add(" 보여줘");
        suffixes.add(" 안내해줘");
        suffixes.add(" 알려줘");
        suffixes.add(" 이동해줘");

        List<String> menuList = ZentetroViewModel.getInstance().headerViewList;
        List<String> headerList = new ArrayList<>();
        if(menuList != null && !menuList.isEmpty()){
            // Keeps only the first five header entries. subList is a view backed by the
            // ViewModel's list, not a copy.
            if(menuList.size() > 5)
                menuList = menuList.subList(0,5);
        }else{
            ArrayList<MenuData> data = ZentetroViewModel.getInstance().getMenuList(getContext());
            if(data != null && !data.isEmpty()){
                // Shuffled so a different set of up to five menu names is picked each time. With
                // three items in the list, the bounds check stops the loop after three.
                Collections.shuffle(data);
                for(int i=0;i<5;i++){
                    if(data.size()>i)
                        headerList.add(data.get(i).getDepth4Name());
                }
            }

            menuList = headerList;
        }
        int padding = ZentetroUtil.convertDPtoPX(requireContext(), 8);
        // Clearing first keeps repeated initView calls, such as after rotation, from stacking
        // duplicate suggestion rows.
        recommendList.removeAllViews();
        for(String item : menuList){
            // Each suggestion gets an independently chosen suffix out of the four. The result is
            // wrapped in curly double quotes at the next step.
            int suffixIndex = new Random().nextInt(suffixes.size());

            TextView preview = new TextView(requireContext());
            preview.setText("\u201C" + item + suffixes.get(suffixIndex) + "\u201D");
            preview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            Typeface tf = ResourcesCompat.getFont(requireContext(), R.font.yg750);
            preview.setTypeface(tf);
            preview.setTextColor(ContextCompat.getColor(requireContext(), R.color.dqv_text_base3));
            preview.setPadding(0,padding,0,padding);
            recommendList.addView(preview);
        }

        // The buttons start disabled and are enabled only from engineCallback, once the version
        // check below or a menu-info result has come back.
        serviceDisable();

        // Sends the stored menu version; the answer arrives asynchronously in engineCallback under
        // API_CHECK_APP_VERSION.
        CustomAPI.getInstance().checkAppVersion(ZentetroViewModel.getInstance().getMenuVer(getContext()));
    }

    private void serviceEnable(){
        btnMic.setEnabled(true);
        btnKeypad.setEnabled(true);
        btnMic.setAlpha(1f);
        btnKeypad.setAlpha(1f);
    }

    private void serviceDisable(){
        btnMic.setEnabled(false);
        btnKeypad.setEnabled(false);
        btnMic.setAlpha(0.3f);
        btnKeypad.setAlpha(0.3f);
    }

    private void startEngine(){
        if(ZentetroSDK.getInstance() != null && ZentetroSDK.getInstance().getEngine() != null){
            ZentetroSDK.getInstance().getEngine().startEngine();
        }
    }

    private void stopEngine(){
        if(ZentetroSDK.getInstance() != null && ZentetroSDK.getInstance().getEngine() != null){
            utterance.setText(getString(R.string.dqv_press_button));
            equalizer.setImageResource(0);
            ZentetroSDK.getInstance().getEngine().stopEngine();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Registered in onAttach and removed in onClear or, at the latest, in onDetach.
        engineCallback = new ZentetroEngine.Callback() {
            @Override
            public void onResult(int resultCode, Object data) {
                super.onResult(resultCode, data);
                if(CustomAPI.CODE.API_CHECK_APP_VERSION == resultCode){
                    AppVersionResponse response = (AppVersionResponse) data;
                    // Only a resultYN equal to "Y", in any letter case, starts the engine and
                    // enables the buttons. Any other value leaves them disabled.
                    if(!TextUtils.isEmpty(response.getResultYN()) && "Y".equalsIgnoreCase(response.getResultYN())){
                        ZentetroSDK.getInstance().getEngine().startEngine();
                        serviceEnable();
                    }
                }
                // This and the version check above are separate ifs, so they are tested
                // independently of the numeric code chain that follows.
                if(CustomAPI.CODE.API_INS_MENU_INFO == resultCode){
                    ZentetroSDK.getInstance().getEngine().startEngine();
                    serviceEnable();
                }
                if(10001 == resultCode){
                    //stt run
                    equalizer.setAnimation(R.raw.kw_equalizer);
                    equalizer.playAnimation();
                    // getString throws once the fragment is detached, and the casts of data to
                    // String can fail. These try blocks log such errors instead of crashing the
                    // callback.
                    try {
                        utterance.setEllipsize(null);
                        utterance.setText(getString(R.string.dqv_hearing));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if(10002 == resultCode){
                    equalizer.cancelAnimation();
                    equalizer.setFrame(0);
                }else if(10005 == resultCode){
                    try {
                        utterance.setEllipsize(TextUtils.TruncateAt.START);
                        utterance.setText((String) data);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if(10006 == resultCode){
                    //stt result
                    try {
                        utterance.setEllipsize(TextUtils.TruncateAt.START);
                        utterance.setText((String) data);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // After showing the recognized text, it is passed back to the engine under the
                    // ViewModel's UTTERANCE code for further handling.
                    ZentetroSDK.getInstance().getEngine().onAPIResult(ZentetroViewModel.CODE.UTTERANCE, data);
                }else if(10003 == resultCode){
                    try {
                        utterance.setEllipsize(null);
                        utterance.setText(getString(R.string.dqv_press_button));
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    equalizer.setImageResource(0);
                }else if(10012 == resultCode){
                    try {
                        utterance.setEllipsize(null);
                        utterance.setText(getString(R.string.dqv_press_button));
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    equalizer.setImageResource(0);
                    // The dialog is built from getContext(), so it depends on the fragment still
                    // being attached when this code arrives.
                    ComDialogBuilder dlg = new ComDialogBuilder(getContext());
                    dlg.showConfirm(new OnCommDlgClickListener() {
                        @Override
                        public void onDismiss() {
                            super.onDismiss();

                        }
                    }, getContext().getString(R.string.dqv_network_error), getContext().getString(R.string.dqv_confirm));

                }else if(ZentetroViewModel.CODE.START_STT == resultCode){
                    startEngine();
                }
            }
        };

        ZentetroSDK.getInstance().addCallBack(engineCallback);

        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onClear();
                ZentetroViewModel.getInstance().fragmentListener.onBackPress(MainFragment.this);
            }
        };

        // Passing this fragment as lifecycle owner also removes the back callback automatically
        // when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * Stops the engine, unregisters engineCallback and removes the back handler, so later back
     * presses fall through to other handlers. Each step is guarded against a missing SDK instance
     * or engine.
     */
    private void onClear(){
        if(ZentetroSDK.getInstance() != null && ZentetroSDK.getInstance().getEngine() != null){
            ZentetroSDK.getInstance().getEngine().stopEngine();
        }
        if(ZentetroSDK.getInstance() != null){
            ZentetroSDK.getInstance().removeCallBack(engineCallback);
        }
        if(onBackPressedCallback != null) onBackPressedCallback.remove();
    }

    @Override
    public void onDetach() {
        if(ZentetroSDK.getInstance() != null){
            ZentetroSDK.getInstance().removeCallBack(engineCallback);
        }
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the screen against the stored root view. As a side effect, it disables the
        // buttons and re-runs the version check until the callback answers again.
        initView(rootView);
    }
}
