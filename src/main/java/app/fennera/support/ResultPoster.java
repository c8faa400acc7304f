package app.fennera.support;

// A runnable which takes a result (supplied as an object) and passes it
// to the callback.
class ResultPoster implements Runnable
{
	/**
	 * Keeps the whole task so the callback is read from it. The cast to Object is unchecked.
	 */
	final CallableTask<?> owner;
	final Object result;
	
	@SuppressWarnings("unchecked")
	ResultPoster(CallableTask<?> owner, Object result)
	{
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run()
	{
		((CallableTask<Object>)owner).callback.onResult(result);
	}
};
