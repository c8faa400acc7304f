/*
 * Process-wide Validator whose isValid forwards to policy, which starts as the DefaultPolicy
 * created in the private constructor.
 */
package app.fennera.support;

public class DelegatingSingleton extends Validator {

	private Validator defaultPolicy;
	private Validator policy;
	
	private volatile static DelegatingSingleton INSTANCE;
	
	
	/*
	 * INSTANCE CREATION
	 */
	
	public static DelegatingSingleton getInstance() {
		
		// Lock-free fast path; the volatile field publishes the instance, and the recheck under
		// the lock stops two threads each creating one.
		if (INSTANCE != null) {
			return INSTANCE;
		}
		
		synchronized (DelegatingSingleton.class) {
			
			if (INSTANCE == null) {
				INSTANCE = new DelegatingSingleton();
			}
		}
		
		return INSTANCE;
	}
    
	
	private DelegatingSingleton() {
		
		defaultPolicy = new DefaultPolicy();
		policy = defaultPolicy;
	}
	
	
	/*
	 * WRAPPER
	 */

	@Override
	public boolean isValid() {
		return policy.isValid();
	}
}
