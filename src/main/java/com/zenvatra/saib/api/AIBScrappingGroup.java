/*
 * Runs several AIBScrapping requests as one. build gives each member the group's engine timeout
 * and joins the members' build outputs into a JSON array. The group sets itself as its
 * groupCallback, and onResult forwards progress to an AIBMultiEvents callback, counts finished
 * tasks of type 1 and 444444, and delivers the collected type-1 results once the count reaches the
 * group size. createMultiCertTypeFcodeTable groups cloud- or bio-certificate tasks by FCODE and
 * refuses a mix of the two.
 */
package com.zenvatra.saib.api;

import android.util.Pair;

import com.zenvatra.saib.util.crypto.ByteBuf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AIBScrappingGroup extends AIBScrapping implements AIBEvents {
	private List<AIBScrapping> group;
	/**
	 * Declared with type AIBMultiEvents, it hides the inherited AIBEvents callback; assignments in
	 * this class set this field.
	 */
	AIBMultiEvents callback;
	
	private List<AIBResult> results = new ArrayList<AIBResult>();
	private int completeCount = 0;

	/**
	 * The timeout is kept on the group and copied to each member when build runs.
	 */
	public AIBScrappingGroup(List<AIBScrapping> group, AIBMultiEvents callback, int engineTimeout) throws AIBException {
		
		this.group = group;
		this.callback = callback;
		this.groupCallback = this;
		
		this.setEngineTimeout(engineTimeout);
	}

	@Override
	public byte[] build() throws AIBException {

		ByteBuf postJson = new ByteBuf();
		// An empty group gives an empty byte array with no brackets. Two members a and b give "["
		// + a + "," + b + "]", and each member's build also rewrites that member's JSON.
		if(group.size() > 0){
			
			postJson.write("[".getBytes());
			
			for(int i = 0; i<group.size(); i++){
				
				AIBScrapping task = group.get(i);
				task.setEngineTimeout(getEngineTimeout());
				
				postJson.write(task.build());
                if(i < group.size()-1){
                	postJson.write(",".getBytes());
                }
			}
			postJson.write("]".getBytes());
		}
		
		return postJson.getBuf();
	}

	/**
	 * Cloudcert 또는 Biocert 를 사용하는 작업을 fcode 별로 묶는다. 두 타입이 섞이면 AIBError.
	 * @return
	 * <'java.lang.String(인증서타입:CERTTYPE값 3,4)', 'java.util.Hashtable<String, ArrayList<String>'
	 * key Fcode value ArrayList<TaskId>
	 */
	public Pair<String, Hashtable<String, ArrayList<String>>> createMultiCertTypeFcodeTable() {
		Hashtable<String, ArrayList<String>> cloudTable = null;
		Hashtable<String, ArrayList<String>> bioTable = null;

		for(AIBScrapping mAIBScrapping : group) {
			if (mAIBScrapping.isCloudCertMode()) {
				if (cloudTable == null) {
					cloudTable = new Hashtable<String, ArrayList<String>>();
				}
				String fcode = mAIBScrapping.getFcode();
				// For example, two cloud tasks with FCODE "A" and ids t1 and t2 give {"A": [t1,
				// t2]}.
				ArrayList<String> taskIdList = new ArrayList<String>();

				if (cloudTable.containsKey(fcode)) {
					taskIdList = cloudTable.get(fcode);
				}
				taskIdList.add(mAIBScrapping.getTaskId());
				cloudTable.put(fcode, taskIdList);

			}else if(mAIBScrapping.isBioCertMode()){

				// bio 인증서 작업도 CERTTYPE 을 "3" 으로 설정한다.
				try {
					// Rewrites the member's own JSON. After this, isCloudCertMode is true for that
					// task, so a second call files it under the cloud table.
					mAIBScrapping.put("CERTTYPE", "3");
				} catch (AIBException e) {
					throw new RuntimeException(e);
				}

				if (bioTable == null) {
					bioTable = new Hashtable<String, ArrayList<String>>();
				}
				String fcode = mAIBScrapping.getFcode();
				ArrayList<String> taskIdList = new ArrayList<String>();

				if (bioTable.containsKey(fcode)) {
					taskIdList = bioTable.get(fcode);
				}
				taskIdList.add(mAIBScrapping.getTaskId());
				bioTable.put(fcode, taskIdList);
			}
		}

		if(cloudTable == null && bioTable == null){
			return null;
		} else if(cloudTable != null && bioTable != null){
			throw new AIBError("\ubc14\uc774\uc624\uc778\uc99d\uc11c\uc640 \uae08\uc735\uc778\uc99d\uc11c\ub294 \ud63c\uc6a9\ud558\uc5ec \uc2a4\ud06c\ub798\ud551 \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4");
		}

		if(cloudTable != null && cloudTable.size() > 0){
			return new Pair<String, Hashtable<String, ArrayList<String>>>("3", cloudTable);
		}else if(bioTable != null && bioTable.size() > 0){
			return new Pair<String, Hashtable<String, ArrayList<String>>>("4", bioTable);
		}else{
			return null;
		}
	}

	@Override
	public int getCount(){
		return group.size();
	}

	public List<AIBScrapping> getGroup() {
		return group;
	}
	
	@Override
	public void onResult(int type, AIBResult result) {
		
		if(callback != null){

			if(type != 444444){
				
				callback.onProgress(type, result);
			}
		}
		
		switch (type) {
		// Type 1 results are collected and then fall through, so they are counted like 444444.
		// Other types only produce progress.
		case 1:
			
			results.add(result);
			// fall through
		case 444444:
			
			SmartAIBSDK.removeTaskId( result.getTaskId() );
			
			completeCount++;
			
			if(callback != null){
				
				// The final callback needs at least one type-1 result, so a group whose tasks all
				// ended with 444444 never gets onResult.
				if(results.size() > 0 && group.size() == completeCount){
					callback.onResult((ArrayList<AIBResult>)(results));
				}
			}
			break;
		}
		
	}
	
}
