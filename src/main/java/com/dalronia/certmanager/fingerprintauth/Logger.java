/*
 * Shows each message as a long Android toast on the application context while toast use is on,
 * which it is from construction until setUseToast(false).
 */
package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;
import android.widget.Toast;

class Logger
{
	private Context context;
	private boolean useToast;
	
	public Logger(Context context)
	{
		this.context = context;
		useToast = true;
	}
	
	public void setUseToast(boolean useToast)
	{
		this.useToast = useToast;
	}
	
	public void log(CharSequence msg)
	{
		if(useToast)
		{
			Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
		else
		{
			msg.toString();
		}
	}
}
