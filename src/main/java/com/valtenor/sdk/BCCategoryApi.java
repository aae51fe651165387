package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a category's server-side id and team id and issues its update and insights requests.
 * Results arrive through mCategoryCallback.
 */
public class BCCategoryApi {

	/*========================================================================================================================*/
	// Variables
	/*========================================================================================================================*/
	private static final String TAG = BCCategoryApi.class.getSimpleName();
	
	protected String id;
	protected String teamID;
	
	// asynchronous
	transient BCCategoryCallback mCategoryCallback;
	/**
	 * There is one operation callback per instance, so every request started here reports to
	 * whichever mCategoryCallback was set last.
	 */
	private transient OperationCallback mOperationCallback = new BCCategoryApiCallback(this);
	
	Date mEndDate;
	BCInsights.BCInsightsPeriod mPeriod;
	/**
	 * Boxed so that null means no insights request has been made yet; the success handler copies
	 * only values that are set.
	 */
	Long mDuration;

	
	/**
	 * Method to get the category's ID.
	 * @return The ID as a String.
	 */
	public String getCategoryID() {
		return this.id;
	}
	
	/**
	 * Method to get the category's team ID.
	 * @return The team ID as a String.
	 */
	public String getTeamID() {
		return this.teamID;
	}
	
	public BCCategoryApi() {
		super();
	}
	
	/*========================================================================================================================*/
	// Methods - setters
	/*========================================================================================================================*/
	public void setCategoryID(String categoryID) {
		this.id = categoryID;
	}
	
	public void setTeamID(String teamID) {
		this.teamID = teamID;
	}
	
	/*========================================================================================================================*/
	// Methods async - update category
	/*========================================================================================================================*/
	/**
	 * Method used to update the category. Changing the name or custom values
	 * of the category and executing this will update the server with those values.
	 * @param category BCCategory object of the category to be updated.
	 * @param cb The callback to be notified on completion.
	 */
	public void updateCategory(BCCategory category, BCCategoryCallback cb) {
		// Overwrites any earlier callback, so a request still in flight will report to this one.
		mCategoryCallback = cb;
		
		try {
			// Encode category
			String modelJsonString = GsonHolder.getGson().toJson(category, BCCategory.class);
			// Initialize JSON Object
			JSONObject json = new JSONObject(modelJsonString);
			// Execute request
			PutObjectsRequestOperation op = new PutObjectsRequestOperation();
			op.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY);
			// The path uses this instance's id, while the request body is the serialized category
			// argument.
			op.setEndpoint("categories/" + this.id);
			op.setRequestBody(json);
			op.execute(mOperationCallback);
		}
		catch (final JSONException e) {
			// A JSON failure is only logged. No request runs and the callback is never told.
			BCLog.Log.e(TAG, e.toString());
		}
	}
	
	/*========================================================================================================================*/
	// Methods async - category insights
	/*========================================================================================================================*/
	/**
	 * Method to get the category insights.
	 * @param endDate - The end date of the insights.
	 * @param period - The period of the insights.
	 * @param duration - Number of period durations to get insights for.
	 * @param cb - The callback to be notified on completion.
	 */
	public void getCategoryInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCCategoryCallback cb) {
		// Set the callback and the params to be sent to the server
		this.mCategoryCallback = cb;
		// Kept on the instance so the success handler can stamp these request values onto the
		// returned insights.
		this.mEndDate = endDate;
		this.mPeriod = period;
		this.mDuration = duration;

		// Format params and execute request
		CacheRequestOperation op = new CacheRequestOperation();
		op.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS);
		op.setEndpoint("teams/" + this.teamID + "/categories/" + this.id + "/insights");
		// All parameters go as strings. The period is sent in its integer form, and the offset is
		// taken at request time.
		String sdkEndDate = DateFormatter.format(endDate);
		String sdkPeriod = String.valueOf(BCInsights.getPeriodAsInt(period));
		String sdkDuration = String.valueOf(duration);
		String sdkOffset = TimeZoneOffsetUtil.getOffset();
		Map<String, String> params = new HashMap<String, String>();
		params.put("endDate", sdkEndDate);
		params.put("period", sdkPeriod);
		params.put("duration", sdkDuration);
		params.put("offset", sdkOffset);
		op.setParams(params);
		op.execute(mOperationCallback);
	}
	
	
}
