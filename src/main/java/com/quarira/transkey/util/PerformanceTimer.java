package com.quarira.transkey.util;

public class PerformanceTimer {
	/*
	 * Singleton.  You must call getInstance() to enforce.  
	 * This class allows for the tick() to occur in one class method and the lap(<message>)
	 * to occur in a different class method without requiring a handle (e.g. instance object parameter) to the
	 * PerformanceTimer instance that called the tick() to be passed to the lap(<message>)
	 */

    private static PerformanceTimer instance;
	private static String TAG = "";
	
	private long now;
	private long startTime;
	private long lastTime;

    public static PerformanceTimer getInstance() {
       if(instance == null) {
          instance = new PerformanceTimer();
       }
       return instance;
    }

    // Constructor
	private PerformanceTimer() {
		lastTime = 0;		
	}

	// You always call tick first if you want to do do timing laps 
	public void tick() {
		if (lastTime == 0) { // start over
			Logger2.logDebug(TAG, com.quarira.transkey.sha.DebugHasher.decodeString(""));
			startTime = System.currentTimeMillis();
		}
		lastTime = System.currentTimeMillis();
	}

	// lap can be called at various intervals since tick
	public void lap(String msg) {
		now = System.currentTimeMillis();
		Logger2.logDebug(TAG, 
				new StringBuilder()
				.insert(0, com.quarira.transkey.sha.Decoder.decodeString(""))
				.append((now - lastTime) / 1000.0)
				.append(com.quarira.transkey.sha.DebugHasher.decodeString("")).append(msg)
				.toString()
		);
		if (lastTime != 0) {
			lastTime = now;
		}

		if (msg.equals(com.quarira.transkey.sha.Decoder.decodeString(""))) { // measure from start to stop
			Logger2.logDebug(TAG, new StringBuilder()
						.insert(0, com.quarira.transkey.sha.DebugHasher.decodeString(""))
						.append((now - startTime) / 1000.0)
						.append(com.quarira.transkey.sha.Decoder.decodeString(""))
						.toString());
		}
	}
	
	
}
