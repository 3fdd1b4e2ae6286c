package com.hp.mx.core.utilities;

/**
 * This is similar to a Win32 semaphore
 * waits on the semaphore indefinitely
 * 
 */
public class Semaphore {
	//get return value
	public static final int 
		INVALID_INCREMENT = -1 ,
		SUCCESS = 0;
	
	public static final int
		INTERRUPT = -2,
		TIMEOUT = -3;
	
	/**
	 * Milliseconds handed straight to wait(), so this is 1,000,000,000 ms, about 11.6 days, after
	 * which TIMEOUT is returned.
	 */
	public final static long
		INFINITE = 1000000000;
	
	private int			currentLocks;
	private int			maxLocks;
	
	/**
	 * The Semaphore constructor creates a semaphore with an initial value 
	 * and maxium values for it
	 * @param initialValue  	The initial number of tokens
	 * @param maxValue			The max number of tokens in this semaphore
	 */
	public Semaphore(int initialValue, int maxValue) {
		// currentLocks counts tokens held, not tokens free. The values are not checked, so an
		// initialValue at or above maxValue makes every caller wait until releases bring it below.
		currentLocks = initialValue;
		maxLocks = maxValue;
	}
	
	/**
	 * grab one token from the semaphore; if the pool is empty and  
	 * the token is not released in INFINITE amount of time then we have a problem
	 * @return one of the return codes
	 */
	public int waitForSingleObject() { return waitForSingleObject(INFINITE, false); }
	
	/**
	 * grabs one token from the semaphore; if the pool is empty and
	 * the token is not released in timeout amount of time then we have a problem
	 * @param  ulTimeout     millisecond amount of time to try to grab a token
	 * @param  timeoutIsOK   a timeout is OK and the token should be allocated anyway (this is OK if the token is allocated
	 * 	                     using a non-exclusive mechanism
	 * @return one of the return codes
	 */
	synchronized public int waitForSingleObject(long ulTimeout, boolean timeoutIsOK) {
		long t1 = System.currentTimeMillis();
		long left = ulTimeout;
		
		while (true) {			
			if (hasFreeToken()) {
				currentLocks++;
				return SUCCESS;
			} else {
				try {
					// The loop rechecks hasFreeToken() after every wakeup, since notifyAll wakes all
					// waiters at once. Elapsed time is measured from t1, so the total wait stays
					// within ulTimeout, and left stays positive.
					wait(left);
					long t2 = System.currentTimeMillis() - t1;
					if (t2 < ulTimeout) {
						left = ulTimeout - t2;
					} else {
						// With timeoutIsOK the token is counted even when that puts it past
						// maxLocks, yet TIMEOUT is still returned.
						if (timeoutIsOK)
								currentLocks++;
						return TIMEOUT;
					}
				} catch (InterruptedException e) {
					return INTERRUPT;
				}					
			}						
		}
	}
		
    /**
     * True while fewer than maxLocks tokens are held; it does not take one.
     */
    private final synchronized boolean hasFreeToken() {
        if (this.currentLocks >= this.maxLocks)
            return false;   
         return true;
    }
    
    /**
     * release a single object back to the pool.  This is usually the case when
     * a process intended to allocate 2 or more instances, and encountered an error. 
     * @param increment    number of instances to increment
     * @return             either a success or a failure if the token is not checked out of the pool
     */
	synchronized public int releaseSemaphore(int increment) {
		// Refuses to take the count below zero. A zero or negative increment passes this check,
		// changes nothing and returns SUCCESS.
		if (currentLocks - increment >= 0) {
			// do by one so the notify is proper
			for(int i = 0; i < increment; i++) {
				currentLocks--;
				// free Any waiting locked	
				notifyAll(); 
			}
			
			return SUCCESS;
		 } else {
			return INVALID_INCREMENT;
		}
	}
	
	public int getCurrentLocks() { return currentLocks; }
	public int getMaxLocks() {	return maxLocks; }
	
	private Object myLocker = new Object();

}
