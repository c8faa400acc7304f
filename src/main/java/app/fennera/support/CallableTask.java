package app.fennera.support;

import android.os.Handler;

import java.util.concurrent.Callable;

/**
 * A task which is scheduled for execution on a worker thread by {@link SerialExecutor}. When the task is
 * executed, it calls {@link #callable} and passes the result to {@link #callback}.
 */
class CallableTask<T> implements Runnable
{
	final Callable<T> callable;
	final Handler handler;
	final SerialExecutor.ResultCallback<T> callback;

	CallableTask(Callable<T> callable, Handler handler, SerialExecutor.ResultCallback<T> callback)
	{
		this.callable = callable;
		this.handler = handler;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		// Any exception becomes a null result, so the callback cannot tell a failure from a null
		// return.
		T result = null;

		try
		{
			result = callable.call();
		}
		catch (Exception e)
		{
			result = null;
		}

		ResultPoster poster = new ResultPoster(this, result);
		// Posted to the submitting thread's handler, so the callback runs there and not on the
		// worker.
		handler.post(poster);
	}
};
