/*
 * Shows a modal dialog with three clickable views and reports which one was tapped as a TYPE to
 * the listener. onCreate sets a layout found by name at runtime, then resourceLoader resolves each
 * view id by name, attaches this dialog as their click handler and builds a colored guide text
 * with an inline icon. onClick closes the dialog first and then maps the tapped view to JUMP,
 * FINGER or PATTERN.
 */
package com.alnolia.dorvelix.authenticator.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SelectTypeDialog extends Dialog implements View.OnClickListener{

	private TypeSelectListener					listener;
	/**
	 * Called once per click on a wired view, after the dialog has been dismissed.
	 */
	public 	interface TypeSelectListener
	{
		public void onClick(TYPE type);
	}
	public  enum  TYPE
	{
		JUMP,
		FINGER,
		PATTERN
	}
	
	private Context 		mContext;
	
	private int 			mJumpBtnResId;
	private Button 			mJumpButton;
	
	private int 			mFingerLayoutResId;
	private RelativeLayout 	mFingerLayout;

	private int 			mPatternLayoutResId;
	private RelativeLayout 	mPatternLayout;

	private int 			mGuideTextResID;
	private TextView 		mGuideText;
	
	public SelectTypeDialog(Context context, TypeSelectListener listener) 
	{
		super(context);
		mContext = context;
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With both outside touch and back cancelling disabled, the dialog closes only through
		// onClick.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		
		// All resources here are resolved with getIdentifier, which returns 0 when no resource has
		// that name.
		setContentView(mContext.getResources().getIdentifier("select_verification", "layout", mContext.getPackageName()));
	
		resourceLoader();
	}

	private void resourceLoader()
	{
		mJumpBtnResId 		= mContext.getResources().getIdentifier("btn_select_jump", "id", mContext.getPackageName());
		mFingerLayoutResId 	= mContext.getResources().getIdentifier("layout_finger", "id", mContext.getPackageName());
		mPatternLayoutResId = mContext.getResources().getIdentifier("layout_pattern", "id", mContext.getPackageName());
		mGuideTextResID		= mContext.getResources().getIdentifier("txt_select_guide", "id", mContext.getPackageName());
		
		// A zero id means the resource name was not found; the view field then stays null and gets
		// no click listener.
		if(mJumpBtnResId != 0)
		{
			mJumpButton = (Button) this.findViewById(mJumpBtnResId);
			// OR-ing keeps the button's existing paint flags and adds underlining.
			mJumpButton.setPaintFlags(mJumpButton.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
			mJumpButton.setOnClickListener(this);
		}
		
		if(mFingerLayoutResId != 0)
		{
			mFingerLayout = (RelativeLayout) this.findViewById(mFingerLayoutResId);
			mFingerLayout.setOnClickListener(this);
		}
		
		if(mPatternLayoutResId != 0)
		{
			mPatternLayout = (RelativeLayout) this.findViewById(mPatternLayoutResId);
			mPatternLayout.setOnClickListener(this);
		}
		
		if(mGuideTextResID != 0)
		{
			mGuideText = (TextView) this.findViewById(mGuideTextResID);
		
			// The guide text is the full description, and the four span strings are pieces of it
			// that get styled in place.
			String sGuide			= mContext.getString(mContext.getResources().getIdentifier("select_dialog_desc", 	"string", mContext.getPackageName()));
			
			String h1	 			= mContext.getString(mContext.getResources().getIdentifier("select_dialog_span_1", 	"string", mContext.getPackageName()));
			String h2				= mContext.getString(mContext.getResources().getIdentifier("select_dialog_span_2", 	"string", mContext.getPackageName()));
			String h3	 			= mContext.getString(mContext.getResources().getIdentifier("select_dialog_span_3", 	"string", mContext.getPackageName()));
			String h4	 			= mContext.getString(mContext.getResources().getIdentifier("select_dialog_span_4", 	"string", mContext.getPackageName()));
			
			int textHColor			= mContext.getResources().getIdentifier("text_color",	"color", mContext.getPackageName());
			
			SpannableStringBuilder 	spannable = new SpannableStringBuilder(sGuide);
			// Each span covers the first occurrence of its piece; if h1 has 4 characters and
			// starts at index 10, the color applies to 10 through 14 exclusive, and
			// EXCLUSIVE_INCLUSIVE lets text inserted at the end join the span.
			spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(textHColor)), 	sGuide.indexOf(h1), sGuide.indexOf(h1) + h1.length(), 	Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(textHColor)), 	sGuide.indexOf(h2), sGuide.indexOf(h2) + h2.length(), 	Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(textHColor)), 	sGuide.indexOf(h3), sGuide.indexOf(h3) + h3.length(), 	Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // The image span draws the drawable in place of the h4 characters, while the
            // characters stay in the string.
            spannable.setSpan(new ImageSpan(mContext,  mContext.getResources().getIdentifier("mini_setting", "drawable", mContext.getPackageName())), sGuide.indexOf(h4), sGuide.indexOf(h4) + h4.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            // SPANNABLE keeps the text as a Spannable, so the spans set above can still be changed
            // later.
            mGuideText.setText(spannable, TextView.BufferType.SPANNABLE);
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		// Views are matched by reference to the fields set in resourceLoader; a view that matches
		// none dismisses the dialog without calling the listener.
		dismiss();
		if(v == mJumpButton)
		{
			listener.onClick(TYPE.JUMP);
		}
		else if(v == mFingerLayout)
		{
			listener.onClick(TYPE.FINGER);
		}
		else if(v == mPatternLayout)
		{
			listener.onClick(TYPE.PATTERN);
		}
	}
	
}
