/*
 * Runs one scrapping job, or a group of them, through the native core on a worker thread and turns
 * each core callback into an AIBResult. Results pass through publishProgress to onProgressUpdate
 * on the UI thread, which hands them to sp.sendEvent. doInBackground waits for any core shutdown
 * to end, adds one SDK reference per count, and then starts the core with the base64 build and
 * this object as the callback. Each interaction request is stored per task id, so a later
 * INTERACTION_RESULT call can return the reply. For groups with a cert-type table, cloud
 * certificate interactions are gathered until every table key has one, then published together as
 * a single combined result.
 */
package com.zenvatra.saib.sdk;

import android.os.AsyncTask;
import android.util.Pair;

import com.zenvatra.saib.api.AIBResult;
import com.zenvatra.saib.api.AIBScrapping;
import com.zenvatra.saib.api.AIBScrappingGroup;
import com.zenvatra.saib.api.SmartAIBSDK;
import com.zenvatra.saib.core.KWJSEventCallback;
import com.zenvatra.saib.core.KWJSSmartAIBCore;
import com.zenvatra.saib.util.crypto.CustomBase64;
import com.zenvatra.saib.util.log.AIBEcodeConst;
import com.zenvatra.saib.util.log.AIBLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Class : AIBTask */
public class AIBTask extends AsyncTask < Void, AIBResult, AIBResult > implements KWJSEventCallback {

	/**
	 * Holds the latest request per task id; a new request replaces the entry, and it is removed
	 * once a non-queued reply has been read.
	 */
	private final HashMap<String, AIBResult> interActionResult = new HashMap<>();
	private AIBScrapping sp;
	private String cerType;
	/**
	 * Maps each key to the task ids that belong to the combined cloud certificate; null means no
	 * combined handling.
	 */
	private Hashtable<String, ArrayList<String>> cloudFcodeTable;
	private List<AIBCloudResultInfo> cloudResultList;
    /**
     * Moves NONE to READY when the table is non-empty, to QUEUE on the first queued event, to
     * START once published, to ERROR if building the parameters fails, and back to NONE when the
     * table empties.
     */
    private CloudCertStatus ccStatus = CloudCertStatus.NONE;
	private AIBResult cloudResult;
	/**
	 * Written on the worker thread and read on the UI thread, so it is volatile.
	 */
	private volatile boolean initCoreFailed;

    //region [Constructor]
	public AIBTask( AIBScrapping sp ) {
		this.sp = sp;

		// Only a group can build the table; pair.first is the cert type and pair.second is the
		// table.
		if( sp instanceof AIBScrappingGroup ) {
			Pair pair = ( (AIBScrappingGroup) sp ).createMultiCertTypeFcodeTable();

			if( pair != null ) {
				cerType = (String) pair.first;

				cloudFcodeTable = (Hashtable<String, ArrayList<String>>) pair.second;

				if( cloudFcodeTable != null && cloudFcodeTable.size() > 0  ) {
					ccStatus = CloudCertStatus.READY;
				}
			}
		}

	}
    //endregion

    //region [PrivateFunction]
    private AIBResult createResult( int type, String taskId ) {
		AIBLog.d( "AIBTask", String.format( "createResult : [%s]", taskId ) );
		return new AIBResult( type, taskId );
	}

	/**
	 * The return value starts as the queued message, so an INTERACTION_RESULT poll treats the
	 * request as unanswered until a reply replaces it.
	 */
	private AIBResult makeInterActionRequest( String taskId, String actionType, String actionMessage ) {
        AIBConstant.InteractionEventType eventType = AIBConstant.InteractionEventType.getEventTypeByAction( actionType );
        AIBResult result = new AIBResult( taskId );

		result.setType( eventType.eventType );
		result.setInterActionReturn( AIBConstant.KW_INTERACTION_QUEUED_MSG );

        if( eventType.equals( AIBConstant.InteractionEventType.CAPTCHA ) ) {
            try {
            	// The captcha image is the base64 BODY field of the message; unparsable JSON
            	// leaves mCaptcha unset.
            	result.mCaptcha = CustomBase64.decode(
                        new JSONObject( actionMessage ).optString( "BODY", null ), 0 );
            } catch ( JSONException e ) {
            }
        } else if( eventType.equals( AIBConstant.InteractionEventType.DEFAULT ) ) {
            // With cert type "4", cloud code "0400" is reported as "0401"; every other default
            // action keeps its own code.
            result.setInterActionCode( ( AIBConstant.KW_BIO_CERTTYPE_VALUE.equalsIgnoreCase( cerType )
                    && actionType.equalsIgnoreCase( AIBConstant.KW_CLOUD_CERT_INTERACTION_CODE ) )?
                    AIBConstant.KW_BIO_CERT_INTERACTION_CODE : actionType);

            result.setInterActionParam( actionMessage );
        }

        return result;
	}

	/**
	 * Parses each queued result's parameter as a JSON object and joins them into an array in queue
	 * order; an empty list throws, which tryStartMultiCloudEvent turns into ERROR.
	 */
	private String makeMultiCloudParam() throws JSONException {
		JSONArray	param = null;
		JSONObject	object;

		for( int i = 0; i < cloudResultList.size(); ++i ) {
			AIBResult result = cloudResultList.get( i ).result;
			if( param == null ) {
				param = new JSONArray();
			}
			object = new JSONObject( result.getInterActionParam() );
			param.put( object );
		}

		if( param == null ) {
			throw new JSONException( "no value" );
		}

		return param.toString();
	}

    private void publishFailedInitCore( AIBScrapping sp, Exception e ) {
        AIBResult result = createResult( 1, sp.getTaskId() );

        // When e.getMessage() is null, returnError falls back to the error constant's own message
        // as EMSG.
        result.setResult( returnError( sp, AIBEcodeConst.ERR_MAMSG_INI00000, e.getMessage() ) );

        publishProgress( result );
    }

	private synchronized void registerMultiCloudEvent( String taskId, AIBResult result, String action ) {

		// Only a type 7 request whose raw action is "0400" or "0401" is queued, and only while the
		// state is READY or QUEUE.
		if( ( ccStatus.equals( CloudCertStatus.READY ) || ccStatus.equals( CloudCertStatus.QUEUE ) ) &&
				result.getType() == 7 &&
				( action.equals( AIBConstant.KW_CLOUD_CERT_INTERACTION_CODE )
						|| action.equals( AIBConstant.KW_BIO_CERT_INTERACTION_CODE ) ) ) {

		} else {
		    return;
        }

		boolean find = false;

		// The task id must appear in some key's list; any other task is ignored.
		for( String key : cloudFcodeTable.keySet() ) {
			for( String fcode : cloudFcodeTable.get( key ) ) {
				if( taskId.equals( fcode ) ) {
					find = true;
					break;
				}
			}
			if( find ) {
				break;
			}
		}
		if( !find ) {
			return;
		}

		// The first queued event creates the list and moves READY to QUEUE.
		if( cloudResultList == null ) {
			cloudResultList = new ArrayList<>();
			ccStatus = CloudCertStatus.QUEUE;
		}

		// There is no duplicate check, so a second request from the same task adds a second entry
		// and counts toward the size comparison.
		cloudResultList.add( new AIBCloudResultInfo( taskId, result ) );

		tryStartMultiCloudEvent();
	}

	/**
	 * Called from onProgressUpdate when a task's final result arrives.
	 */
	private synchronized void removeMultiCloudEvent( String taskId ) {

		if( !ccStatus.equals( CloudCertStatus.READY )  &&
				!ccStatus.equals( CloudCertStatus.QUEUE ) ) {
            return;
		}

		boolean find = false;

		for( String key : cloudFcodeTable.keySet() ) {
			for( String fcode : cloudFcodeTable.get( key ) ) {
				if( fcode.equals( taskId ) ) {
					find = true;
					// Under "MLMWGM" only the finished task id leaves the list, and the key goes
					// once its list is empty; any other key is dropped when one of its tasks
					// finishes.
					if( key.equals( "MLMWGM" ) ) {
						cloudFcodeTable.get( key ).remove( fcode );
						if( cloudFcodeTable.get( key ).size() == 0 ) {
							cloudFcodeTable.remove( key );
						}
					} else {
						cloudFcodeTable.remove( key );
					}
					break;
				}
			}
			if( find ) {
				break;
			}
		}

		// With no keys left, combined handling switches off and any queued results are dropped.
		if( cloudFcodeTable.size() == 0 ) {
			cloudFcodeTable = null;
			cloudResultList = null;
			ccStatus = CloudCertStatus.NONE;
		}

		// Dropping a key can make the queued count equal the key count; for example, one key left
		// with one queued result fires the combined event.
		tryStartMultiCloudEvent();
	}

	/**
	 * Called only from the two synchronized methods; QUEUE is checked first, so a list that is
	 * still null while READY is never read.
	 */
	private void tryStartMultiCloudEvent() {
		if( ccStatus.equals( CloudCertStatus.QUEUE ) &&
				cloudResultList.size() == cloudFcodeTable.size() ) {

			cloudResult = new AIBResult( 7, "" );

			if( AIBConstant.KW_CLOUD_CERTTYPE_VALUE.equals( cerType ) ) {
				cloudResult.setInterActionCode( AIBConstant.KW_MULTI_CLOUD_CERT_INTERACTION_CODE );
			} else if( AIBConstant.KW_BIO_CERTTYPE_VALUE.equals( cerType ) ) {
				cloudResult.setInterActionCode( AIBConstant.KW_MULTI_BIO_CERT_INTERACTION_CODE );
			}

			try {
				cloudResult.setCloudResultList( cloudResultList );
				cloudResult.setInterActionParam( makeMultiCloudParam() );
                // The state is set before publishing, so register and remove return early
                // afterwards and the combined event fires once.
                ccStatus = CloudCertStatus.START;
				publishProgress( cloudResult );
			} catch ( JSONException e ) {
				// Clearing the table leaves the state at ERROR; register and remove then return
				// early and never use the table again.
				cloudFcodeTable = null;
                ccStatus = CloudCertStatus.ERROR;
                cloudResult.setInterActionReturn( AIBConstant.KW_INTERACTION_ERROR_MSG );
			}
		}
	}
    //endregion

    //region [AsyncTask]
	@Override
	public AIBResult doInBackground(Void... dummy) {
		// snum is both the number of references to add and the count given to the core.
		int snum = sp.getCount();

		try {
			// Blocks until any pending shutdown ends, so references are not taken while the core
			// is being cancelled.
			CoreShutDownInProgress.waitCoreShutDownInProgress();

			if ( !SmartAIBSDK.addRefCount( snum ) ) {
				throw new Exception( "engine initailize is failed." );
			}

			try {
                KWJSSmartAIBCore.run( CustomBase64.encodeToString( sp.build(), 0 ), "base64", snum, this );
            } catch ( Exception e ) {
                // Releases the references just added when the core refuses the run, so the count
                // stays balanced before the outer handler reports the failure.
                SmartAIBSDK.releaseRefCount( snum );

                throw e;
            }

        } catch ( Exception e ) {

			initCoreFailed = true;

			// A group reports the failure once for each member, so every task id gets its own
			// final result.
			if ( sp instanceof AIBScrappingGroup ) {
				AIBScrappingGroup spGroup = ( AIBScrappingGroup ) sp;
				for ( AIBScrapping iter : spGroup.getGroup() ) {
                    publishFailedInitCore( iter, e );
				}
			} else {
                publishFailedInitCore( sp, e );
            }
		}

        // All results reach the caller through publishProgress, so the return value carries
        // nothing.
        return null;
	}

    @Override
    public void onProgressUpdate(AIBResult... values) {
        // The finally block makes the reference release and the cleanup happen even if sendEvent
        // throws.
        try {
            sp.sendEvent( values[ 0 ] );
        } finally {
            switch ( values[ 0 ].getType() ) {
                // Types 1 and 444444 are final for a task. Each releases one reference, matching
                // the snum added per run. Results of a failed start release none.
                case 444444:
                case 1:
                    if ( !initCoreFailed ) {
                        SmartAIBSDK.releaseRefCount( 1 );
                    }

                    // Removal runs even after a failed start; it returns early unless combined
                    // handling is READY or QUEUE.
                    removeMultiCloudEvent( values[ 0 ].getTaskId() );
                    break;
            }
        }
    }

    @Override
    public void onProgress(int progressQty, String progressMsg, String taskId) {
        // Type 8 marks a progress result that carries a quantity and a message.
        AIBResult result = createResult( 8, taskId );

        result.setProgressMessage( progressMsg, progressQty );

        publishProgress( result );
    }

    @Override
    public void onTrash(String taskId) {
        AIBLog.d( "AIBTask", String.format( "onTrash : [%s]", taskId ) );
        // Type 444444 is a final result, like type 1.
        publishProgress( createResult( 444444, taskId ) );
    }

    @Override
    public void onSuccess(String decodePMsg, String taskId) {
        AIBLog.d( "AIBTask", String.format( "onSuccess : [%s]\n %s", taskId, new String( CustomBase64.decode( decodePMsg, 0 ) ) ) );
        AIBResult result = createResult( 1, taskId );

        // The message arrives base64 encoded and is decoded into a String with the platform
        // default charset.
        result.setResult( new String( CustomBase64.decode( decodePMsg, 0 ) ) );

        publishProgress( result );
    }

    @Override
    public void onError(String emessage, String taskId) {
        // "OOM" is replaced with the SCR99999 error JSON; because sp is null there, FCODE and
        // MODULE read "NULL" and TASKID is left out.
        String emsg = !emessage.equals( "OOM" ) ?
                emessage : returnError( null, AIBEcodeConst.ERR_MAMSG_SCR99999, null );

        AIBLog.d( "AIBTask", String.format( "onError : [%s]", taskId ) );
        AIBResult result = createResult( 1, taskId );

        result.setResult( emsg );

        publishProgress( result );
    }
    //endregion

    //region [InteractionFunction]
    @Override
    public String onInterAction( String action, String message, String taskId ) {
        AIBResult result;
        AIBLog.d( "AIBTask", String.format( "onInterAction : [%s] action : [%s]", taskId, action ) );

        // INTERACTION_RESULT polls for the reply to an earlier request on this task; any other
        // action starts a new request.
        if ( action.equals( "INTERACTION_RESULT" ) ) {

            result = interActionResult.get( taskId );

            // While the stored return is still the queued message, it is returned as it is and the
            // entry is kept for the next poll.
            if ( result != null && result.getInterActionReturn() != null && !result.getInterActionReturn().equals( AIBConstant.KW_INTERACTION_QUEUED_MSG ) ) {

                interActionResult.remove( taskId );

                try {
                    final JSONObject jsonObject = new JSONObject( result.getInterActionReturn() );

                    // A reply without STATUS gains STATUS "DONE", so the core receives a finished
                    // status.
                    if ( !jsonObject.has( "STATUS" ) ) {
                        jsonObject.put( "STATUS", "DONE" );

                        result.setInterActionReturn( jsonObject.toString() );
                    }
                } catch ( JSONException e ) {
                    // The entry has already been removed, so an unparsable reply is answered once
                    // with the error message.
                    return AIBConstant.KW_INTERACTION_ERROR_MSG;
                }
            }

        } else {

            result = makeInterActionRequest( taskId, action, message );
            interActionResult.put( taskId, result );

            publishProgress( result );

            // Queuing happens after the single request is published, so the combined event follows
            // the individual ones.
            registerMultiCloudEvent( taskId, result, action );
        }

        return result.getInterActionReturn();
    }

    public String returnError(AIBScrapping sp, AIBEcodeConst aec, String customMsg) {
        String fcode = "NULL";
        String module = "NULL";

        try {
            JSONObject jobj = new JSONObject();

            jobj.put( "RESULT", "FAIL" );
            jobj.put( "ERRMSG", aec.getErrMsg() );
            jobj.put( "ECODE", aec.getEcode() );
            jobj.put( "EMSG", customMsg == null ? aec.getEMsg() : customMsg );
            jobj.put( "CERTKEY", "NULL" );
            // ETRACK is the ecode from its fourteenth character onwards, which assumes codes of at
            // least 13 characters.
            jobj.put( "ETRACK", aec.getEcode().substring( 13 ) );
            jobj.put( "DEBUG", aec.getDebug() );
            jobj.put( "VERCORE", "4.30.0" );
            // FCODE and MODULE hold the string "NULL" when sp is null or has no such input.
            if ( sp != null && sp.getInputJsonStringValue( "FCODE" ) != null ) {
                fcode = sp.getInputJsonStringValue( "FCODE" );
            }
            jobj.put( "FCODE", fcode );
            if ( sp != null && sp.getInputJsonStringValue( "MODULE" ) != null ) {
                module = sp.getInputJsonStringValue( "MODULE" );
            }
            jobj.put( "MODULE", module );
            // TASKID is added only for a single scrapping, because a group has no single task id.
            if ( sp != null && !( sp instanceof AIBScrappingGroup ) ) {
                jobj.put( "TASKID", sp.getTaskId() );
            }

            return jobj.toString();

        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        // Reached only when a put fails, and then the result is the empty object.
        return AIBConstant.KW_INTERACTION_DEFAULT_MSG;
    }
    //endregion

}
