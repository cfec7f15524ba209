/*
 * Holds typed references to the views of the mt_decode_test_activity layout. inflate builds the
 * view tree, and bind looks up the button and result layout by id, throwing a NullPointerException
 * that names any missing id. getRoot returns the root LinearLayout. The static decode helper XORs
 * each character of its input and supplies the prefix of that exception message.
 */
package com.dalleria.mtranskey.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalleria.mtranskey.R;

public final class DecodeTestActivityBinding implements ViewBinding {
    private final LinearLayout rootLayout;
    public final Button btnOK;
    /**
     * rootContainer is the same object as the root layout, because bind passes the root for both.
     */
    public final LinearLayout rootContainer;
    public final LinearLayout resultLayout;

    private DecodeTestActivityBinding(LinearLayout root, Button btnOK, LinearLayout rootContainer, LinearLayout resultLayout) {
        this.rootLayout = root;
        this.btnOK = btnOK;
        this.rootContainer = rootContainer;
        this.resultLayout = resultLayout;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootLayout;
    }

    public static DecodeTestActivityBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DecodeTestActivityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false and then adds the view itself, so bind always
        // receives the layout root rather than the parent. Passing true with a null parent fails
        // at addView.
        View root = inflater.inflate(R.layout.mt_decode_test_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static DecodeTestActivityBinding bind(View rootView) {
        int id = R.id.btnOK;

        // 首先检查 btnOK 是否存在
        Button btnOK = ViewBindings.findChildViewById(rootView, id);
        if (btnOK == null) {
            String missingId;
            // getResourceName gives the package-qualified entry name, which is appended to the
            // decode output to form the exception message.
            missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException(decode("").concat(missingId));
        }

        // rootView 即根布局 LinearLayout
        LinearLayout rootLayout = (LinearLayout) rootView;

        // 检查 resultLayout 是否存在
        id = R.id.resultLayout;
        LinearLayout resultLayout = ViewBindings.findChildViewById(rootView, id);
        if (resultLayout == null) {
            String missingId;
            missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException(decode("").concat(missingId));
        }

        // 所有检查通过，创建 ViewBinding
        return new DecodeTestActivityBinding(rootLayout, btnOK, rootLayout, resultLayout);
    }


    // Walks the string from the end, XOR-ing characters alternately with 0x7c and 0x65.
    public static String decode(Object string_r) {
        String decryptedKey;
        // The cast throws ClassCastException for a non-String argument.
        String string_r2 = (String)string_r;
        int length = string_r2.length();
        char[] stringChars = new char[length];
        // Characters are taken in pairs from the end. For length 3, index 2 gets 0x7c, index 1
        // gets 0x65 and index 0 gets 0x7c, then prev becomes -1 and the loop stops. Even lengths
        // end after a full pair, with index 0 XOR-ed by 0x65.
        int i = length - 1;
        while (i >= 0) {
            char character = string_r2.charAt(i);
            int prev = i - 1;
            stringChars[i] = (char)(character ^ '|');
            if (prev < 0) break;
            i -= 2;
            stringChars[prev] = (char)(string_r2.charAt(prev) ^ 'e');
        }
        decryptedKey = new String(stringChars);

        return decryptedKey;
    }
}
