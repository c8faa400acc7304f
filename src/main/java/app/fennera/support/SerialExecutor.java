package app.fennera.support;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Executes a sequence of tasks one after another on a worker thread, which is
 * stopped once it has been idle for a while.
 */
public class SerialExecutor
{
	private final String threadName;
	private final int threadPriority;
	private final int idleDelay;
	private final Object lock = new Object();
	/**
	 * Counts the worker threads started so far. It is only ever increased.
	 */
	private int startCount;

	private HandlerThread thread;
	private Handler handler;
	
	private Handler.Callback callback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MESSAGE_STOP_IF_IDLE:
				stopIfIdle();
				return true;
			case MESSAGE_RUN_TASK:
				Runnable task = (Runnable) msg.obj;
				runTask(task);
				return true;
			}

			return true;
		}
	};

	public interface ResultCallback<T>
	{
		public void onResult(T result);

	}

	public SerialExecutor(String threadName, int threadPriority, int idleDelay)
	{
		this.threadName = threadName;
		this.threadPriority = threadPriority;
		this.idleDelay = idleDelay;
		this.startCount = 0;
	}

	private void enqueue(Runnable runnable)
	{
		synchronized (this.lock)
		{

			// A new thread is started on demand after the previous one has quit while idle.
			if (this.thread == null)
			{
				this.thread = new HandlerThread(threadName, threadPriority);
				this.thread.start();
				this.handler = new Handler(thread.getLooper(), this.callback);
				++startCount;
			}

			// Cancels a pending idle stop. stopIfIdle would also see the queued task and keep the
			// thread.
			this.handler.removeMessages(MESSAGE_STOP_IF_IDLE);
			this.handler.sendMessage(handler.obtainMessage(MESSAGE_RUN_TASK, runnable));
		}
	}

	void stopIfIdle()
	{
		synchronized (this.lock)
		{
			if (this.handler.hasMessages(MESSAGE_RUN_TASK))
			{
				// Another task came in while this one was waiting.
				return;
			}
			else
			{
				// Clearing thread and handler under the lock makes the next enqueue start a fresh
				// thread.
				thread.quit();
				this.thread = null;
				this.handler = null;
			}
		}
	}

	void runTask(Runnable task)
	{
		// The task runs outside the lock, so callers of enqueue are not blocked while it runs.
		task.run();

		synchronized (this.lock)
		{
			// After this task has run, stop the thread once it has been idle for idleDelay.
			this.handler.removeMessages(MESSAGE_STOP_IF_IDLE);
			this.handler.sendMessageDelayed(this.handler.obtainMessage(MESSAGE_STOP_IF_IDLE), idleDelay);
		}
	}

	/**
	 * Submits a task for execution. The task will be executed serially after all
	 * previous tasks, and its result is passed to resultCallback on the thread
	 * which called this method.
	 * <p>
	 * If the task throws an exception, the result passed on is null.
	 */
	public <T> void submit(final Callable<T> callable, ResultCallback<T> resultCallback)
	{
		// new Handler() binds to the calling thread's Looper, so submit must be called from a
		// thread that has one.
		Handler resultHandler = new Handler();
		CallableTask<T> task = new CallableTask<T>(callable, resultHandler, resultCallback);
		this.enqueue(task);
	}

	/**
	 * Submits the given task for execution and waits for it to complete.
	 * If the task throws an exception, null is returned. If the timeout passes
	 * before the task has completed, an InterruptedException is thrown.
	 * 
	 * @param task
	 * @param timeoutMilliseconds
	 * @return the result of the task
	 * @throws InterruptedException
	 */
	public <T> T callWithTimeout(final Callable<T> task, int timeoutMilliseconds) throws InterruptedException
	{
		// This lock is local to the call and separate from the executor's lock.
		ReentrantLock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();
		
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicBoolean pending = new AtomicBoolean(true);
		
		enqueue(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					result.set(task.call());
				}
				catch (Exception e)
				{
				}
				
				// pending is cleared under the lock, so the waiter cannot miss the signal between
				// checking pending and starting to wait.
				lock.lock();
				try
				{
					pending.set(false);
					condition.signal();
				}
				finally
				{
					lock.unlock();
				}
			}
		});
		
		lock.lock();
		try {
			// The task may already have finished before the waiter took the lock.
			if (!pending.get()) {
				return result.get();
			}
			
			long nanosToWait = TimeUnit.MILLISECONDS.toNanos(timeoutMilliseconds);
			
			do {
				try
				{
					// awaitNanos returns the time left, so spurious wakeups keep the total wait
					// within the timeout. An interrupt is ignored and waiting continues.
					nanosToWait = condition.awaitNanos(nanosToWait);
				}
				catch (InterruptedException e)
				{
					
				}
				
				if (!pending.get())
				{
					return result.get();
				}
			}
			while (nanosToWait > 0L);
			
			// A timeout leaves the task queued or running, and its result is discarded.
			throw new InterruptedException("timeout");
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Both message codes are handled by the same handler callback.
	 */
	private static final int MESSAGE_RUN_TASK = 1;
	private static final int MESSAGE_STOP_IF_IDLE = 0;
}
