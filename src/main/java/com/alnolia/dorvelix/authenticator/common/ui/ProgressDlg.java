/*
 * Shows a horizontal progress dialog while a background loop advances a simulated counter toward a
 * caller-given maximum. doInBackground sends tagged string updates, first "max" and then
 * "progress" with the running sum and message, and onProgressUpdate routes each to the dialog.
 * onPostExecute dismisses the dialog that onPreExecute created; AsyncTask runs those two on the UI
 * thread around the background work.
 */
package com.alnolia.dorvelix.authenticator.common.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.Random;

public class ProgressDlg extends AsyncTask<Integer, String, Integer> {
	
	private ProgressDialog 	mDlg;
	private Context 		mContext;
	private String 			message;
	
	public ProgressDlg(Context context, String message) 
	{
		mContext = context;
		this.message = message;
	}

	@Override
	public void onPreExecute()
	{
		mDlg = new ProgressDialog(mContext);
		mDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDlg.setMessage(message);
		
		mDlg.show();
		
		super.onPreExecute();
	}
		
	@Override
	public Integer doInBackground(Integer... maxVlaue) 
	{
		int 	curTime;
		int 	sumTime = 0;
		
		// The maximum is published before any progress so setMax takes effect first; only the
		// first vararg is read, so execute needs at least one value.
		publishProgress("max", Integer.toString(maxVlaue[0]));

		Random rnd = new Random();
		while (sumTime < maxVlaue[0]) 
		{
			// Each pass adds curTime + 1, a step of 2 to 11; with max 20 and steps 4, 7, 11 the
			// published values are 0, 4, 11, and the loop ends at 22.
			curTime = rnd.nextInt(10) + 1;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			publishProgress("progress", Integer.toString(sumTime), message);
			
			sumTime += curTime + 1;
		}
		return maxVlaue[0];
	}
	
	@Override
	public void onProgressUpdate(String... progress) 
	{
		// "progress" updates carry three elements (tag, value, message) and "max" updates carry
		// two.
		if (progress[0].equals("progress")) 
		{
			mDlg.setProgress(Integer.parseInt(progress[1]));
			mDlg.setMessage(progress[2]);
		} 
		else if (progress[0].equals("max")) 
		{
			mDlg.setMax(Integer.parseInt(progress[1]));
		}
	}
	
	@Override
	public void onPostExecute(Integer result) 
	{
		mDlg.dismiss();
		
		// The extra localized string is looked up only when the message equals this exact literal.
		if (message.equals("삭제중")) 
		{
			String msg = mContext.getString(mContext.getResources().getIdentifier("pv_delete", "string", mContext.getPackageName()));
			showMessage(msg);
		}
	}

	private void showMessage(String message) 
	{
	}

}
