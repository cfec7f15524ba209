/*
 * Shows a chooser of up to three user-verification buttons (finger, PIN, pattern) for a FIDO UAF
 * operation and hands the user's pick to ASMList.startProcess. Which buttons appear depends on the
 * first AAID of each authenticator group that ASMList holds, read in header order. Results from
 * the started authenticator flow come back through onActivityResult. Successful results go to
 * UAFProcessor. Failures and cancels clear ASMManager and UAFProcessor, reset MainActivity's
 * access state, and finish both MainActivity.procAct and this activity with a canceled
 * UAF_OPERATION_RESULT intent. The static asmlistAct and MainActivity's static fields are the
 * state shared with the rest of the client.
 */
package com.alnolia.dorvelix.fidoclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.fido.uaf.exception.ErrorCode;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;
import com.alnolia.dorvelix.R;
import com.alnolia.dorvelix.authenticator.common.ui.AuthDBListActivity;
import com.alnolia.dorvelix.authenticator.common.ui.LicenseActivity;
import com.alnolia.dorvelix.fidoclient.asm.message.ASMResponse;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMList;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMManager;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMRequester;
import com.alnolia.dorvelix.fidoclient.process.UAFProcessor;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.alnolia.dorvelix.fidoclient.util.ListData;

import java.util.ArrayList;
import java.util.List;

public class ASMSelectorActivity extends Activity {
    static final String HeaderPrefix = "Choice ";
    public static DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
    private ListView mListView = null;
    private ListViewAdapter mAdapter = null;
    private TextView msgTextView;
    private AuthenticatorInfo[] authInfo = null;
    Bundle intentBundle = null;
    private String uafType;
    private int hiddenMenu = 0;
    Button fingerImg, pinImg, voiceImg;
    LinearLayout topBar, fingerLayout, pinLayout, voiceLayout;
    ImageView back, menu;
    TextView decTv;
    public static Activity asmlistAct;
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_selector", "layout", getPackageName()));

        fingerImg = (Button)findViewById(getResources().getIdentifier("fingerBtn", "id", getPackageName()));
        voiceImg = (Button)findViewById(getResources().getIdentifier("voiceBtn", "id", getPackageName()));
        pinImg = (Button)findViewById(getResources().getIdentifier("pinBtn", "id", getPackageName()));
        back =(ImageView)findViewById(getResources().getIdentifier("iv_top_native_back", "id", getPackageName()));
        menu =(ImageView)findViewById(getResources().getIdentifier("iv_top_native_menu", "id", getPackageName()));
        decTv = (TextView)findViewById(getResources().getIdentifier("desc", "id", getPackageName()));
        topBar = (LinearLayout)findViewById(getResources().getIdentifier("component_top_bar_3", "id", getPackageName()));
        fingerLayout = (LinearLayout)findViewById(getResources().getIdentifier("finger", "id", getPackageName()));
        pinLayout = (LinearLayout)findViewById(getResources().getIdentifier("pin", "id", getPackageName()));
        voiceLayout = (LinearLayout)findViewById(getResources().getIdentifier("voice", "id", getPackageName()));

        // The latest created instance is published statically; the click handlers below pass it to
        // ASMList.startProcess, so the authenticator flow can report back to whichever selector is
        // current.
        asmlistAct = this;

        intentBundle = getIntent().getExtras();
        // When the "total" extra is absent, three groups are assumed. The loop below reads the
        // first size headers from ASMList, so size must not exceed the number of headers there, or
        // the get call throws.
        int size = getIntent().getIntExtra("total", 3);
        // The "uafType" extra is required: the equals call on the next line throws if it is
        // missing. Only "Reg" changes the texts; any other value keeps the layout's default
        // labels.
        uafType = getIntent().getStringExtra("uafType");

        if(uafType.equals("Reg")) {
            decTv.setText(getResources().getIdentifier("desc_authenticator_menu1", "string", getPackageName()));
            fingerImg.setText("지문 등록");
            pinImg.setText("PIN 등록");
            voiceImg.setText("지문/패턴 등록");
        }

        for(int i = 0; i < size; i++) {
            // The field is overwritten on each pass, so after the loop it holds only the last
            // group. Only element 0 of each group is checked, so every group must be non-empty.
            // For example, groups whose first AAIDs are "0043#0001" and "0043#0004" make the
            // finger and voice layouts visible and leave the PIN layout as the layout defines it.
            authInfo = ASMList.getListDataChild().get(ASMList.getListDataHeader().get(i));
            CustomLog.logSystem("FIDO", "authInfo.length : " + authInfo.length + " policy index : " + i + " authInfo AAID : "+ authInfo[0].getAAID());
            if(authInfo[0].getAAID().equals("0043#0001"))
                fingerLayout.setVisibility(LinearLayout.VISIBLE);
            if(authInfo[0].getAAID().equals("0043#0002"))
                pinLayout.setVisibility(LinearLayout.VISIBLE);
            if(authInfo[0].getAAID().equals("0043#0004"))
                voiceLayout.setVisibility(LinearLayout.VISIBLE);
        }


        // Tapping the description opens the authenticator DB list on the fifth consecutive tap.
        // Taps one to four raise hiddenMenu from 0 to 4, the fifth launches AuthDBListActivity,
        // and the counter returns to 0 so another five taps are needed.
        decTv.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0){
                if(hiddenMenu < 4)
                    hiddenMenu++;
                else {
                    Intent intent = new Intent(ASMSelectorActivity.this, AuthDBListActivity.class);
                    startActivity(intent);
                    hiddenMenu = 0;
                }
            }
        });

        // Each button builds a one-element keyword array ("finger", "pattern" or "pin") and starts
        // the ASM process with it. The same keyword scheme is used by the other two buttons, so
        // ASMList must recognize these exact strings.
        fingerImg.setOnClickListener(new View.OnClickListener() {// finger button
            @Override
            public void onClick(View view) {
                List<String> retarray = new ArrayList<String>();
                retarray.add("finger");
                String[] realRet = new String[retarray.size()];
                retarray.toArray(realRet);
                CustomLog.logSystem("FIDO", "###########retarray : " + retarray.size() + " " + realRet[0]);
                ASMList.startProcess(realRet, asmlistAct, null);
            }
        });
        voiceImg.setOnClickListener(new View.OnClickListener() {// pattern button
            @Override
            public void onClick(View view) {
                List<String> retarray = new ArrayList<String>();
                retarray.add("pattern");
                String[] realRet = new String[retarray.size()];
                retarray.toArray(realRet);
                CustomLog.logSystem("FIDO", "###########retarray : " + retarray.size() + " " + realRet[0]);
                ASMList.startProcess(realRet, asmlistAct, null);
            }
        });
        pinImg.setOnClickListener(new View.OnClickListener() {// pin button
            @Override
            public void onClick(View view) {
                List<String> retarray = new ArrayList<String>();
                retarray.add("pin");
                String[] realRet = new String[retarray.size()];
                retarray.toArray(realRet);
                CustomLog.logSystem("FIDO", "###########retarray : " + retarray.size() + " " + realRet[0]);
                ASMList.startProcess(realRet, asmlistAct, null);
            }
        });

    }
    /**
     * Adds a single item with id 1, whose title is taken from a string resource found by name;
     * onOptionsItemSelected relies on that id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, getResources().getIdentifier("title_license_inforamation", "string", getPackageName()));
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only id 1 is handled and opens the license screen; any other item reports unhandled.
        switch (item.getItemId()) {
            case 1:
                Intent intent = new Intent(ASMSelectorActivity.this, LicenseActivity.class);
                startActivity(intent);
                return true;
        }
        return false;
    }

    /**
     * Resets the shared MainActivity.actColor to 0 when this screen goes away.
     */
    public void onDestroy() {
        super.onDestroy();
        CustomLog.logPrintable(ASMSelectorActivity.class, "onDestroy");
        CustomLog.logInfo(ASMSelectorActivity.class, "onDestroy");
        MainActivity.actColor = 0;
    }
    /**
     * Back is consumed and turned into a USER_CANCELLED cancel through ASMList, so this activity
     * is not finished here by the back key itself. Other keys return false without calling super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            ASMList.cancleOperation(ErrorCode.USER_CANCELLED);
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {//캔슬 했을때 닫힘, 성공했을때 다음액티비티
        super.onActivityResult(requestCode, resultCode, data);
        CustomLog.logPrintable(ASMSelectorActivity.class, "onActivityResult... requestCode : " + requestCode + " resultCode : " + resultCode);
        CustomLog.logInfo(ASMSelectorActivity.class, "ASMSelector onActivityResult... requestCode : " + requestCode + " resultCode : " + resultCode);

        if(resultCode == Activity.RESULT_OK) {
            try {
                if(requestCode != 4112) {
                    CustomLog.logPrintable(ASMSelectorActivity.class, "Register and Authenticate from ASM");
                    CustomLog.logInfo(ASMSelectorActivity.class, "Register and Authenticate from ASM");
                    UAFProcessor.ProcessResponse(this, requestCode, resultCode, data);
                }
                else {
                    // The "message" extra must hold JSON for ASMResponse.fromJSON. If data or its
                    // extras are null, the resulting exception falls into the generic catch below
                    // and ends the operation with UNKNOWN.
                    Object returnMessage = data.getExtras().getString("message");
                    ASMResponse response = new ASMResponse(null);
                    response.fromJSON((String) returnMessage);

                    CustomLog.logInfo(ASMSelectorActivity.class, "OpenSettings Response : " + (String)returnMessage);
                    String statusCode = String.valueOf(response.getStatusCode());
                    CustomLog.logPrintable(ASMSelectorActivity.class, "Opensetting response is " + statusCode);
                    CustomLog.logInfo(ASMSelectorActivity.class, "Opensetting response is " + String.valueOf(response.getStatusCode()));

                    //Logger
                    if(CustomLog.verbose){
                        // In verbose mode, the "bulk" preferences counter is read here but never
                        // increased. Only when some other code has brought bulkcnt to exactly 14
                        // is the raw message logged and the counter put back to 0.
                        SharedPreferences pref = getSharedPreferences("bulk", 0);
                        int bulkcnt = pref.getInt("bulkcnt", 0);

                        if(bulkcnt == 14) {
                            CustomLog.logVerbose(ASMRequester.class, "AsmOpenSettingReq:"+(String)returnMessage);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putInt("bulkcnt", 0);
                            editor.commit();
                        }
                    }
                }
            } catch(UAFException e) {
                e.printStackTrace();
                ASMManager.clear();
                UAFProcessor.clear();

                MainActivity.ACCESS_FIDOClient_STATE = MainActivity.ACCESS_ACCEPTED_STATE;
                Intent intent = new Intent();
                intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                intent.putExtra("componentName", this.getComponentName().flattenToString());
                intent.putExtra("errorCode", (short)e.getStatusCode());
                MainActivity.procAct.setResult(RESULT_CANCELED, intent);
                MainActivity.procAct.finish();
                this.finish();
            } catch(Exception e) {
                e.printStackTrace();
                ASMManager.clear();
                UAFProcessor.clear();

                MainActivity.ACCESS_FIDOClient_STATE = MainActivity.ACCESS_ACCEPTED_STATE;
                Intent intent = new Intent();
                intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                intent.putExtra("componentName", this.getComponentName().flattenToString());
                intent.putExtra("errorCode", ErrorCode.UNKNOWN);
                MainActivity.procAct.setResult(RESULT_CANCELED, intent);
                MainActivity.procAct.finish();
                this.finish();
            }
        } else {

            // A non-OK result whose data carries "finger" set to false only clears ASMRequester
            // and leaves this chooser open, so the user can pick again. No data, or no "finger"
            // extra (the default is true), ends the whole operation.
            if(data != null && !data.getBooleanExtra("finger", true)) {
                ASMRequester.clear();
            } else {
                ASMManager.clear();
                UAFProcessor.clear();
                MainActivity.ACCESS_FIDOClient_STATE = MainActivity.ACCESS_ACCEPTED_STATE;
                Intent intent = new Intent();
                intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                intent.putExtra("componentName", this.getComponentName().flattenToString());
                // errorCode falls back to 0 when data is null or has no "errorCode" short extra.
                intent.putExtra("errorCode", data != null ? data.getShortExtra("errorCode", (short) 0) : (short) 0);
                MainActivity.procAct.setResult(RESULT_CANCELED, intent);
                MainActivity.procAct.finish();
                this.finish();
            }
        }
    }

    /**
     * Backs a list of ListData rows in insertion order. The item id is just the row position, so
     * ids shift when a row is removed.
     */
    public class ListViewAdapter extends BaseAdapter {

        private Context mContext = null;
        private ArrayList<ListData> mListData = new ArrayList<ListData>();

        public ListViewAdapter(Context mContext) {
            super();

            this.mContext = mContext;

        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Row views are recycled: a new row inflates listview_asm and stores its three views
            // in a ViewHolder tag, and a reused row reads them back instead of calling
            // findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_asm, null);

                holder.mIcon = (ImageView) convertView.findViewById(R.id.mImage);
                holder.mText = (TextView) convertView.findViewById(R.id.mText1);
                holder.mDate = (TextView) convertView.findViewById(R.id.mText2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ListData mData = mListData.get(position);

            // A row without an icon becomes INVISIBLE rather than GONE, so it keeps its space and
            // text stays aligned with rows that have icons.
            if (mData.mIcon != null) {
                holder.mIcon.setVisibility(View.VISIBLE);
                holder.mIcon.setImageBitmap(mData.mIcon);
            } else {
                holder.mIcon.setVisibility(View.INVISIBLE);
            }

            holder.mText.setText(mData.mTitle);
            holder.mDate.setText(mData.mDate);

            return convertView;
        }

        public void addItem(final Bitmap mIcon, final String mTitle, final String mDate) {
            ListData addInfo = null;
            addInfo = new ListData();
            addInfo.mIcon = mIcon;
            CustomLog.logSystem("FIDO", "addInfo.mIcon : " + addInfo.mIcon);
            addInfo.mTitle = mTitle;
            addInfo.mDate = mDate;

            mListData.add(addInfo);
        }

        /**
         * Removes by position, so valid positions run from 0 to getCount() - 1. Refresh goes
         * through the outer mAdapter field via dataChange, not through this instance directly.
         */
        public void remove(int position){
            mListData.remove(position);
            dataChange();
        }

        public void sort(){
        }

        public void dataChange(){
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Caches one row's icon and two text views so getView can refill a recycled row.
     */
    public class ViewHolder {
        public ImageView mIcon;
        public TextView mText;
        public TextView mDate;

        private ViewHolder() {
        }
    }

    /**
     * Adds one adapter row for an authenticator. With an icon, the row shows the decoded bitmap
     * and the bare title, with no second line. Without one, it shows the title plus a verification
     * label, and a detail line. For example, title "T", verification 2 on an English locale, AAID
     * "A", description "D" and index 1 give "T - Finger" and "(A) D, AuthIndex : 1".
     */
    private void setAuth(AuthenticatorInfo authInfo, int index) {
        String title = authInfo.getTitle();
        String desc = authInfo.getDescription();
        String description = getUserVerifyDesc(authInfo.getUserVerification());
        String AAID = authInfo.getAAID();
        short authenticatorIndex = authInfo.getAuthenticatorIndex();

        String authIcon = authInfo.getIcon();
        CustomLog.logSystem("FIDO", "authIcon : " + authIcon);
        if(authIcon != null) {
            // The first 22 characters of the icon string are skipped before Base64 decoding with
            // default flags. An icon shorter than 22 characters makes substring throw, and
            // undecodable bytes give a null bitmap, which the row shows as an invisible icon.
            String substr = authIcon.substring(22, authIcon.length());
            CustomLog.logSystem("FIDO", "authIcon substr : " + substr);
            byte[] decodeImg = Base64.decode(substr.getBytes(), 0);
            Bitmap decodeImg2 = BitmapFactory.decodeByteArray(decodeImg, 0, decodeImg.length);

            mAdapter.addItem(decodeImg2, title, null);
        }
        else //없으면 AAID
            mAdapter.addItem(null, title +" - "+description, "("+AAID+") " + desc + ", AuthIndex : " + authenticatorIndex);
    }
    /**
     * Maps one verification value to a label. Only single listed values match; anything else, such
     * as 6, keeps the default "UserVerification [6]". Values 2, 4 and 8 are localized only for
     * "ko" and "en". Under another language such as "fr", 2 stays "UserVerification [2]", while
     * the other listed cases return fixed strings whatever the locale.
     */
    private String getUserVerifyDesc(int userVerify) {
        String result = "UserVerification [" + userVerify + "]";
        String systemLanguage = getResources().getConfiguration().locale.getLanguage();

        switch (userVerify) {
            case 512:
                result = "None";
                break;
            case 1024:
                result = "All";
                break;
            case 1:
                result = "Presence";
                break;
            case 2:
                if (systemLanguage.equals("ko")) {
                    result = "지문";
                } else if (systemLanguage.equals("en")) {
                    result = "Finger";
                }
                break;
            case 4:
                if (systemLanguage.equals("ko")) {
                    result = "패스워드";
                } else if (systemLanguage.equals("en")) {
                    result = "Password";
                }
                break;
            case 8:
                if (systemLanguage.equals("ko")) {
                    result = "음성";
                } else if (systemLanguage.equals("en")) {
                    result = "Voice";
                }
                break;
            case 16:
                result = "얼굴";
                break;
            case 32:
                result = "Location";
                break;
            case 64:
                result = "홍채";
                break;
            case 128:
                result = "패턴";
                break;
            case 256:
                result = "Handprint";
                break;
        }

        return result;
    }
    /**
     * Decodes the whole string with default Base64 flags. BitmapFactory returns null when the
     * bytes are not a decodable image, and Base64.decode throws on malformed input.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }
    /**
     * Recolors the top bar and all three buttons to the same RGB value, each component 0 to 255.
     * The casts require each button's background to be a GradientDrawable; otherwise a
     * ClassCastException is thrown partway through, after the bar has already changed.
     */
    public void setColor(int r, int g, int b) {
        topBar.setBackgroundColor(Color.rgb(r, g, b));
        ((GradientDrawable)pinImg.getBackground()).setColor(Color.rgb(r, g, b));
        ((GradientDrawable)fingerImg.getBackground()).setColor(Color.rgb(r, g, b));
        ((GradientDrawable)voiceImg.getBackground()).setColor(Color.rgb(r, g, b));
    }
}
