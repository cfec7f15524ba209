/*
 * Finds and starts a FIDO UAF client activity. resolveFidoClient must run first: it queries the
 * activities that answer the FIDO intent, picks a target package in the BIOTP modes, and keeps the
 * Context only on success. launchFidoClient then fills the intent's extras for the request type
 * and starts it through that Context, which must be an Activity. selectedClient is only a holder
 * that the caller fills once a result names the client.
 */
package com.alnolia.biotp.fido.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.alnolia.biotp.fido.message.exception.RPException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class SendFidoClient {
	private Intent selectedClient = null;
	
	private Context mContext = null;
	private String mTargetPackage = null;
	private String mTargetName = null;
	
	/**
	 * A new intent on each call keeps extras from carrying over between requests.
	 */
	public Intent getFidoClientIntent() {
		Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setType("application/fido.uaf_client+json");
        return intent;
	}
	
	public final void launchFidoClient(String uafIntentType, String uafMessage, String cbData, int requestCode,int callProc, boolean isSilent,
			HashMap<String, String> fingerMsg) throws RPException {
		Intent intent = getFidoClientIntent();
		intent.putExtra("UAFIntentType", uafIntentType);
		// CHECK_POLICY needs a message, UAF_OPERATION needs a message and channel bindings, and
		// the completion status needs a message; other types carry only UAFIntentType.
		if (uafIntentType.equals("CHECK_POLICY")) {
			if (uafMessage != null) {
				intent.putExtra("message", uafMessage);
			} else {
				throw new RPException("message is requried attribute");
			}
		} else if (uafIntentType.equals("UAF_OPERATION")) {
			if (uafMessage != null) {
				intent.putExtra("message", uafMessage);
				if (cbData != null) {
					intent.putExtra("channelBindings", cbData);
					// isSilent and fingerMsg are sent only together with channel bindings.
					intent.putExtra("isSilent", isSilent);
					if(fingerMsg != null) intent.putExtra("fingerMsg", fingerMsg);
				} else {
					throw new RPException("channelbinding is requried attribute");
				}
			} else {
				throw new RPException("message is requried attribute");
			}
		} else if (uafIntentType.equals("UAF_OPERATION_COMPLETION_STATUS")) {
			if (uafMessage != null) {
				intent.putExtra("message", uafMessage);
				intent.putExtra("responseCode", (Serializable) null);
			} else {
				throw new RPException("message is requried attribute");
			}
		}
		
		switch (callProc) {
		case OTPConstants.CALL_FIDO_DEFAULT:
			((Activity) mContext).startActivityForResult(intent,requestCode);
			break;
		case OTPConstants.CALL_FIDO_CHOOSE:
            Intent chooser= Intent.createChooser(intent, "Select FIDO Client");
            // The chooser starts only if some activity resolves the intent; otherwise nothing
            // launches and no error is raised.
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                ((Activity) mContext).startActivityForResult(chooser, requestCode);
            }    
			
			break;
		case OTPConstants.CALL_FIDO_BIOTP_INAPP:
		case OTPConstants.CALL_FIDO_BIOTP:
			// Uses the package and class that resolveFidoClient stored for these modes.
			intent.setClassName(mTargetPackage, mTargetName);
			((Activity) mContext).startActivityForResult(intent, requestCode);
			break;
		// An unknown callProc starts no activity and returns normally.
		default:
			break;
		}
	}

	public final Intent getSelectedClient() {
		return selectedClient;
	}

	public final void setSelectedClient(Intent pSelectedClient) {
		selectedClient = pSelectedClient;
	}

	/**
	 * Returns whether a usable client exists for callProc, and stores the target and Context for
	 * launchFidoClient.
	 */
	public final boolean resolveFidoClient(Context context,int callProc) {
		
		Intent intent = getFidoClientIntent();
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
		boolean isIntentSafe=false;
		
		switch (callProc) {
		case OTPConstants.CALL_FIDO_BIOTP:
		case OTPConstants.CALL_FIDO_BIOTP_INAPP:
			// CALL_FIDO_BIOTP looks for BIOTP_FIDO_CLIENT and CALL_FIDO_BIOTP_INAPP looks for this
			// app's own package, both case-insensitively; the first match wins, and each miss
			// clears the fields so no stale target remains.
			for (ResolveInfo rInfo : activities) {
				mTargetPackage = rInfo.activityInfo.packageName;
				mTargetName = rInfo.activityInfo.name;

				if (mTargetPackage.equalsIgnoreCase(callProc == OTPConstants.CALL_FIDO_BIOTP ? 
						OTPConstants.BIOTP_FIDO_CLIENT : context.getPackageName())) {
					break;
				}
				
				mTargetPackage = mTargetName = null;
			}
			isIntentSafe = (mTargetPackage != null && mTargetName != null);
			break;		
		default:
			// The other modes need only one or more activities that answer the intent.
			isIntentSafe = activities != null && activities.size() > 0;
			break;
		}
		
		// mContext is set only on success, so launchFidoClient works only after a successful
		// resolve.
		if(isIntentSafe)	mContext = context;
		return isIntentSafe;
		
	}
}
