package com.alnolia.dorvelix.authenticator.pattern.local;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.authenticator.pattern.local.prefs.SecurityPrefs;

import java.security.MessageDigest;

/**
 * A 3x3 lock pattern: the user touches the dots in order and confirms. ACTION_CREATE_PATTERN asks
 * for the pattern twice and keeps its SHA-256 (RESULT_OK); ACTION_COMPARE_PATTERN checks a
 * pattern against the kept one, RESULT_OK on a match, and after MAX_RETRIES misses finishes with
 * RESULT_FAILED (the caller then falls back to the PIN). Back cancels.
 */
public class LockPatternActivity extends Activity {
	public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";
	public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
	public static final String EXTRA_USER = "user";
	public static final int RESULT_FAILED = 2;
	public static final int MAX_RETRIES = 5;
	private static final int MIN_DOTS = 4;

	private final StringBuilder pattern = new StringBuilder();
	private String firstPattern;
	private int retries;
	private String user;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getIntent().getStringExtra(EXTRA_USER);
		if (user == null)
			user = "";
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(this);
		message.setText(isCreate() ? "새 패턴을 그려 주세요." : "패턴을 그려 주세요.");
		root.addView(message);
		GridLayout grid = new GridLayout(this);
		grid.setColumnCount(3);
		for (int i = 1; i <= 9; i++) {
			final int dot = i;
			Button b = new Button(this);
			b.setText(String.valueOf(dot));
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addDot(dot);
				}
			});
			grid.addView(b);
		}
		root.addView(grid);
		Button ok = new Button(this);
		ok.setText("확인");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		root.addView(ok);
		setContentView(root);
	}

	private boolean isCreate() {
		return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
	}

	/** A dot joins the pattern once. */
	public void addDot(int dot) {
		if (pattern.indexOf(String.valueOf(dot)) < 0)
			pattern.append(dot);
	}

	public void confirm() {
		String drawn = pattern.toString();
		pattern.setLength(0);
		if (drawn.length() < MIN_DOTS) {
			message.setText("점을 " + MIN_DOTS + "개 이상 이어 주세요.");
			return;
		}
		if (isCreate()) {
			if (firstPattern == null) {
				firstPattern = drawn;
				message.setText("한 번 더 그려 주세요.");
			} else if (firstPattern.equals(drawn)) {
				SecurityPrefs.setUserPattern(this, hash(drawn), user);
				setResult(RESULT_OK);
				finish();
			} else {
				firstPattern = null;
				message.setText("패턴이 일치하지 않습니다. 새 패턴을 그려 주세요.");
			}
		} else if (hash(drawn).equals(SecurityPrefs.getUserPattern(this, user))) {
			setResult(RESULT_OK);
			finish();
		} else if (++retries >= MAX_RETRIES) {
			setResult(RESULT_FAILED);
			finish();
		} else {
			message.setText("패턴이 틀렸습니다. (" + retries + "/" + MAX_RETRIES + ")");
		}
	}

	private static String hash(String drawn) {
		try {
			return ByteHelper.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(drawn.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
