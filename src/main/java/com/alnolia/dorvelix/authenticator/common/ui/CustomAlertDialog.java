/*
 * A one-button alert dialog on the BaseDialog font, with a transparent window and a layout holding
 * a title, a message and a button. The set overloads fill the message and button text and attach
 * an optional callback. The callback runs before the dialog dismisses itself on a button press. A
 * message containing the select_dialog_span_4 string shows the mini_setting drawable in place of
 * that text.
 */
package com.alnolia.dorvelix.authenticator.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alnolia.dorvelix.R;

public class CustomAlertDialog extends BaseDialog{

    private Context context;
    private TextView txtMsg,txtTitle;
    private Button btn;

    public CustomAlertDialog(Context context) {
        // Theme 0 makes Dialog use the context's default dialog theme.
        super(context, 0);
        this.context=context;

        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the layout's own background and shape show instead of the window frame.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int rId = context.getResources().getIdentifier("dialog_layout", "layout", context.getPackageName());
        setContentView(rId);
        setCanceledOnTouchOutside(false);

        txtMsg = (TextView) findViewById(context.getResources().getIdentifier("txt_dialog", "id", context.getPackageName()));
        txtTitle = (TextView) findViewById(context.getResources().getIdentifier("txt_title", "id", context.getPackageName()));
        btn = (Button) findViewById(context.getResources().getIdentifier("btn_dialog", "id", context.getPackageName()));

    }

    public interface Callback{
        public void onClick();
    }

    /**
     * Uses the platform OK label, and a press only dismisses the dialog.
     */
    public void set(String msg) {
        setButtonText(context.getResources().getText(android.R.string.ok).toString());
        setMessage(msg);
        setOnClickListener(null);
    }

    public void set(String msg,Callback callback) {
        setButtonText(context.getResources().getText(android.R.string.ok).toString());
        setMessage(msg);
        setOnClickListener(callback);
    }

    public void set(String msg, String btnText,Callback callback) {
        setMessage(msg);
        setButtonText(btnText);
        setOnClickListener(callback);
    }

    /**
     * Only true changes the button colours; false leaves the layout's colours as they are.
     */
    public void setColor(boolean flag){
        if(flag){
            btn.setBackgroundColor( context.getResources().getColor(R.color.dialog_button));
            btn.setTextColor( context.getResources().getColor(R.color.dialog_button_text));

        }
    }

    public void setGravityMsg(int gravity){
        txtMsg.setGravity(gravity);
    }

    /**
     * This overload takes a String and writes to the layout's title view; the window itself has no
     * title feature.
     */
    public void setTitle(String title){
        txtTitle.setText(title);
    }


    private void setMessage(String msg){
        String s = context.getString( context.getResources().getIdentifier( "select_dialog_span_4", "string", context.getPackageName() ) );
        // Only the first occurrence of the marker text is replaced by the image; later occurrences
        // stay as plain text.
        if(msg.indexOf(s) != -1) {
            SpannableStringBuilder builder = new SpannableStringBuilder(msg);
            // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at the span's end join the image span.
            builder.setSpan(new ImageSpan(context, context.getResources().getIdentifier( "mini_setting", "drawable", mContext.getPackageName() )), msg.indexOf(s), msg.indexOf(s) + s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            txtMsg.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            txtMsg.setText(msg);
        }
    }

    private void setOnClickListener(final Callback callback) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null callback is allowed, and the press then only closes the dialog.
                if(callback!=null){
                    callback.onClick();
                }
                dismiss();
            }
        };

        btn.setOnClickListener(listener);
    }
    private void setButtonText(String title){
        btn.setText(title);
    }

}
