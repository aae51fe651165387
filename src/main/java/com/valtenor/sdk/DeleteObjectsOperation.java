/*
 * Sends a delete request for the operation's endpoint on the shared operation executor and turns
 * the outcome into OperationCallback calls: progress with a bundle carrying the operation type on
 * success, and failure with the BCError otherwise.
 */
package com.valtenor.sdk;

import android.os.Bundle;

class DeleteObjectsOperation extends BCOperation {

	private DeleteTask deleteTask;
	private Bundle bundle;
	OperationCallback operationCallback;

	public DeleteObjectsOperation() {
		super();
	}

	/**
	 * Invoked from the delete task's background thread, so operationCallback is called off the
	 * main thread.
	 */
	private ResultCallback listener = new ResultCallback() {

		@Override
		public void onSuccess() {
			Bundle bundle = getBundle();
			bundle.putSerializable("ValteNorSDK_OPERATION_TYPE", getType());

			operationCallback.onOperationProgress(DeleteObjectsOperation.this, bundle);
		}

		@Override
		public void onError(BCError error) {
			operationCallback.onOperationFailed(DeleteObjectsOperation.this, error);
		}
	};

	public Bundle getBundle() {
		if (bundle == null) {
			bundle = new Bundle();
		}
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public void execute(OperationCallback callback) {
		BCLog.Log.d("BCDeleteObjectsRequestOperation", "Executing operation %s", getType());

		// Must be set before the task starts, because the listener reads it.
		operationCallback = callback;

		deleteTask = new DeleteTask();
		deleteTask.setObjectPath(getEndpoint());
		deleteTask.setCallback(listener);
		deleteTask.executeOnExecutor(BCOperationExecutor.executor);
	}

	@Override
	public synchronized void cancel() {
		if (deleteTask != null) {
			deleteTask.cancel(true);
		}
		setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
	}
}
