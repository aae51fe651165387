package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Operation callback class for handling the completion of an operation in BCCategoryApi.
 */
class BCCategoryApiCallback implements OperationCallback {
	
	// Instance of the BCCategoryApi
	final BCCategoryApi api;
	
	/**
	 * Constructor for the BCCategoryApiCallback.
	 * @param api The BCCategoryApi instance.
	 */
	BCCategoryApiCallback(BCCategoryApi api) {
		this.api = api;
	}

	@Override
	public void onOperationSucceeded(final BCOperation op, final Bundle results) {
		
		// Determine the type of operation
		final BCOperation.BCOperationType type = op.getType();
		
		// Branches on operation type because one callback object serves both update and insights
		// requests.
		if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY) {
			if (this.api.mCategoryCallback != null) {
				this.api.mCategoryCallback.onDidUpdateCategory();
			}
		}
		else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
			// The insights come from this bundle key, but the end date, period and duration
			// applied below come from the api's last request.
			final BCCategoryInsights insights = (BCCategoryInsights) results.getParcelable("ValteNorSDK_CATEGORY_INSIGHTS");
			
			// Apply parameters to the insights
			if (this.api.mEndDate != null) {
				insights.setEndDate(this.api.mEndDate);
			}
			if (this.api.mPeriod != null) {
				insights.setPeriod(this.api.mPeriod);
			}
			if (this.api.mDuration != null) {
				insights.setDuration(this.api.mDuration);
			}
			
			if (this.api.mCategoryCallback != null) {
				this.api.mCategoryCallback.onDidLoadCategoryInsights(insights);
			}
		}
	}

	@Override
	public void onOperationFailed(final BCOperation op, final BCError error) {
		// Failures of either operation type go to the same onDidFailWithError.
		if (this.api.mCategoryCallback != null) {
			this.api.mCategoryCallback.onDidFailWithError(error);
		}
	}

	@Override
	public void onOperationProgress(BCOperation op, Bundle results) {
		// Do nothing
	}
}
