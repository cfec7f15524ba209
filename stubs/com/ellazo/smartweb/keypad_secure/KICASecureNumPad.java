// Stand-in for the outside secure-keypad SDK (com.ellazo.smartweb.keypad_secure): a plain digit entry screen.
package com.ellazo.smartweb.keypad_secure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellazo.smartweb.keypad_secure.main.KeyDataManager;

/**
 * Takes up to "max_length" characters and returns them encrypted with the caller's "symmetricKey"
 * under {@link #resultKey()}; back or an empty entry cancels.
 */
public class KICASecureNumPad extends Activity {

    protected EditText input;

    protected String resultKey() {
        return "NUM_RESULT";
    }

    protected int inputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        String sub = getIntent().getStringExtra("sub_title_text");
        title.setText(sub != null ? sub : "PIN");
        input = new EditText(this);
        input.setInputType(inputType());
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getIntent().getIntExtra("max_length", 6)) });
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> done());
        root.addView(title);
        root.addView(input);
        root.addView(ok);
        setContentView(root);
    }

    private void done() {
        String typed = input.getText().toString();
        if (typed.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            byte[] enc = KeyDataManager.encryptForPad(getIntent().getByteArrayExtra("symmetricKey"), typed.getBytes("UTF-8"));
            setResult(RESULT_OK, new Intent().putExtra(resultKey(), enc));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
