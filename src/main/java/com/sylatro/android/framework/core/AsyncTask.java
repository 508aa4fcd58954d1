package com.sylatro.android.framework.core;

import android.os.Handler;
import android.os.Message;

public abstract class AsyncTask {
	private Thread thread = null;
	private int thread_id = -1;
	private Status status = Status.ADDED;

	/**
	 * A progress message (what 1) goes to onDoing; any other message to the callback of the
	 * current status.
	 */
	protected final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what == 1 ? Status.DOING : status) {
			case DOING:
				onDoing(msg.obj);
				break;
			case CANCELED:
				onCancel();
				break;
			case DONE:
				onDone();
			default:
				break;
			}
		};
	};

	/**
	 * The status is set on the background thread and read on the handler's thread with no
	 * synchronization.
	 */
	protected final Runnable runnable = new Runnable() {
		public void run() {
			status = Status.DOING;
			doTask();
			// Only the interrupt flag counts here; a task that returns early because cancel() set
			// the status but found no interrupt still ends as DONE.
			if (Thread.currentThread().isInterrupted()) {
				status = Status.CANCELED;
			} else {
				status = Status.DONE;
				// A cancelled run posts nothing from here, because cancel() has already posted the
				// message that triggers onCancel.
				handler.obtainMessage(0).sendToTarget();
			}
		};
	};

	public static enum Status {
		ADDED, WAITING, DOING, DONE, CANCELED
	}

	/**
	 * A task wraps a single Thread, so execute() can run only once; a second call to start()
	 * throws IllegalThreadStateException.
	 */
	public AsyncTask() {
		thread = new Thread(runnable);
	}

	/**
	 * Runs on the thread that calls {@link #execute()}, before {@link #doTask()}.
	 */
	public void onPreDo() {
	}

	/**
	 * <p>
	 * This method won't be invoked until {@link #callDoing(Object)} is called in
	 * {@link #doTask()}.
	 * </p>
	 * <p>
	 * Runs on the UI thread for every progress {@link #doTask()} bubbled up.
	 * </p>
	 * 
	 * @param object
	 *            Progress which set in {@link #doTask()}
	 */
	public void onDoing(Object object) {
	}

	/**
	 * Runs on the UI thread after {@link #doTask()}.
	 */
	public void onDone() {
	}

	/**
	 * Runs on the UI thread after {@link #doTask()} is canceled.
	 */
	public void onCancel() {
	}

	/**
	 * This method must be called in {@link #doTask()} to bubble up progress to
	 * {@link #onDoing(Object)}
	 */
	public final void callDoing(Object object) {
		handler.obtainMessage(1, object).sendToTarget();
	}

	/**
	 * Cancel this task. You <strong>should</strong> check
	 * {@link #isCancelled()} in {@link #doTask()}.
	 */
	public final void cancel() {
		// The interrupt only raises a flag, so doTask must poll isCancelled() to stop.
		thread.interrupt();
		status = Status.CANCELED;
		handler.obtainMessage(0).sendToTarget();
	}

	/**
	 * @return true if this task is canceled, false otherwise.
	 */
	public final boolean isCancelled() {
		// The interrupt test applies to the calling thread, so it is meaningful only inside
		// doTask.
		return Thread.currentThread().isInterrupted()
				|| status == Status.CANCELED;
	}

	/**
	 * Execute this task.
	 */
	public final void execute() {
		// onPreDo runs before the thread starts, so its work is done before doTask begins.
		onPreDo();
		status = Status.WAITING;
		thread.start();
	}

	/**
	 * @return {@link Status} for this task.
	 */
	public final Status getStatus() {
		return status;
	}

	/**
	 * The main body of the task. This method runs on a background thread. You
	 * MUST check {@link #isCancelled()} periodically to test if this task is
	 * canceled and yield as soon as possible. You SHOULD call
	 * {@link #callDoing(Object)} regularly to bubble up execution progress to the UI
	 * thread.
	 */
	public abstract void doTask();
}
