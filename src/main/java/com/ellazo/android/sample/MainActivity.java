package com.ellazo.android.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ellazo.smartweb.keypad_secure.KICASecureKeyPad;
import com.ellazo.smartweb.keypad_secure.KICASecureNumPad;
import com.ellazo.smartweb.keypad_secure.main.KeyDataException;
import com.ellazo.smartweb.keypad_secure.main.KeyDataManager;
import com.obvatro.heromts.R;

/**
 * 자바 예제
 */

//=============================================================================================
//== 메소드 사용 예
//=============================================================================================
public class MainActivity extends Activity
{
    // 확인버튼 Click -> KICASecureKeyPad ActivityForResult 호출 Value.
    private int LAUNCHED_KICAKEYBOARD_ENC = 1;
    /**
     * Request codes tell onActivityResult which pad returned, so the two must differ.
     */
    private int LAUNCHED_KICANUMPAD_ENC = 2;

    //
    // 결과 Text.
    private EditText edt_keyboard_text = null;   // KICASecureKeyPad 결과 출력
    private EditText edt_numpad_text = null;   // KICASecureNumPad 결과 출력

    /**
     * Sent to both pads as the encryption key; their results are turned back into plain bytes
     * through KeyDataManager.getDecryptedData.
     */
    private byte[] vkey_symmetric_key = null;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kica_sample_main);

        //
        // KICASecureKeyPad Activity 결과 표시창
        edt_keyboard_text = findViewById(com.obvatro.R.id.edt_keyboard_text);

        //
        // KICASecureNumPad Activity 결과 표시창
        edt_numpad_text = findViewById(com.obvatro.R.id.edt_numpad_text);

        // Loaded once here, before any button exists, and both click handlers send this same
        // array.
        vkey_symmetric_key = KeyDataManager.getInstance(this).getSymmetricKey();


        //
        // KICASecureKeyPad 띄우기 버튼
        Button  keypadButton = findViewById(com.obvatro.R.id.btn_keypad);
        keypadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //
                // KICASecureKeyPad 설정 예제
                Intent intent = new Intent(getApplicationContext(), KICASecureKeyPad.class);
                // 1. Activity Security Mode.
                //--------------------------------------
                intent.putExtra("SECURITY_MODE", 1);

                // 2. Top Title.
                //--------------------------------------
                // "top_title_text" 에 Pass 해준 String text 가 Top Title.
                // 제목의 Text를 변경하려면 이곳에서..
                intent.putExtra("top_title_text", "인증서 비밀번호");

                // 3. Sub Title.
                //--------------------------------------
                // "sub_title_text" 에 Pass 해준 String text 가 Sub Title.
                // Text 변경하려면 이곳에서..
                intent.putExtra("sub_title_text", "비밀번호를 입력하세요.");

                // 4. 입력할 수 있는 최대 길이.
                //--------------------------------------
                // "max_length" : 정수형
                intent.putExtra("max_length", 10); // 정수형(숫자)을 입력하시면 됩니다.

                // 5. 대칭키
                //--------------------------------------
                intent.putExtra("symmetricKey", vkey_symmetric_key); // 암호화 할 대칭키.

                // The result comes back in onActivityResult under LAUNCHED_KICAKEYBOARD_ENC and is
                // read from the "PASSWORD_RESULT" extra.
                startActivityForResult(intent, LAUNCHED_KICAKEYBOARD_ENC);
            }
        });


        Button  numpadButton = findViewById(com.obvatro.R.id.btn_numpad);
        numpadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 1. Class Name : KICASecureNumPad.class
                Intent intent = new Intent(getApplicationContext(), KICASecureNumPad.class);

                // 2. Activity Security Mode.
                //--------------------------------------
                intent.putExtra("SECURITY_MODE", 1);

                // 3. 번호판 Sub Title.
                //--------------------------------------
                // "sub_title_text" 에 Pass 해준 String text 가 Sub Title.
                // Text 변경하려면 이곳에서..
                intent.putExtra("sub_title_text", "PIN 번호 6자리를 입력해 주십시오.");

                // 4. 입력할 수 있는 최대 길이.
                //--------------------------------------
                // "max_length" : 정수형
                intent.putExtra("max_length", 6);
                // 정수형(숫자)을 입력하시면 됩니다.

                // 5. 대칭키.
                //--------------------------------------
                // "symmetricKey" : byte[].
                intent.putExtra("symmetricKey", vkey_symmetric_key);

                // 6. KICASecureNumPad Start!!!.
                startActivityForResult(intent, LAUNCHED_KICANUMPAD_ENC);
            }
        });
    }

    //=============================================================================================
    //== onActivityResult() 결과 얻어오는 함수.
    //=============================================================================================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);

        if(requestCode == LAUNCHED_KICAKEYBOARD_ENC)
        {
            // Cancelled or other result codes leave the text field as it was.
            if(resultCode == Activity.RESULT_OK)
            {
                byte[] decData = getDecryptedResult(result, LAUNCHED_KICAKEYBOARD_ENC);
                // Uses the platform default charset, which is UTF-8 on Android. A failed decrypt
                // yields an empty array, so the field is cleared rather than left unchanged.
                String dec = new String(decData);

                edt_keyboard_text.setText(dec);
            }
        }
        else if(requestCode == LAUNCHED_KICANUMPAD_ENC) // KICASecureNumPad Activity 라면...
        {
            if(resultCode == Activity.RESULT_OK)
            {
                byte[] decData = getDecryptedResult(result, LAUNCHED_KICANUMPAD_ENC);
                String dec = new String(decData);

                edt_numpad_text.setText(dec);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    /**
     * Only called after RESULT_OK, so result must carry extras. The request code picks the extra
     * key: the num pad uses "NUM_RESULT", and every other code falls back to "PASSWORD_RESULT".
     * Never returns null.
     */
    private byte[] getDecryptedResult(Intent result, int requestCode)
    {
        byte[] orgData = null;

        if (requestCode == LAUNCHED_KICANUMPAD_ENC) // Intent Target이 Num Pad 인 경우.
        {
            orgData = result.getExtras().getByteArray("NUM_RESULT");
        }
        else                                        // Intent Target이 Virtual Key Pad 인 경우.
        {
            orgData = result.getExtras().getByteArray("PASSWORD_RESULT");
        }

        byte[] decData = null;
        try
        {
            decData = KeyDataManager.getInstance(MainActivity.this).getDecryptedData(orgData);
        }
        catch (KeyDataException e)
        {
            e.printStackTrace();

            // A decrypt failure collapses to an empty array, the same as a null result, so callers
            // cannot tell a failure from empty input.
            decData = new byte[0];
        }

        if(decData == null)
        {
            decData = new byte[0];
        }

        return decData;
    }
}
