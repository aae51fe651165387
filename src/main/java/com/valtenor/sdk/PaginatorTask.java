/*
 * Performs one HTTP GET for a single page of a paginated resource on a background thread and
 * reports the outcome to a PaginationListener. The caller sets the pagination, URL template and
 * listener before executing. fetchPage fills the template's page and perPage placeholders and adds
 * the configured base URL. A non-blank successful body goes to onJsonResponse; every other
 * outcome, including exceptions thrown by the listener itself, goes to onOperationFailed.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

/**
 * Helper class to fetch pagination async.
 */
class PaginatorTask extends AsyncTask<Integer, Void, Void> {

	private ClientResource client;

	private BCPagination pagination;
	private PaginationListener listener;
	private int page;
	private String urlTemplate;

	public PaginatorTask() {
		this.client = ServiceLocator.getInstance().getConfiguredTask().createClientResource();
		this.pagination = new BCPagination();
	}
	
	private String getBaseUrl() {
		return ServiceLocator.getInstance().getConfiguredTask().getBaseUrl();
	}

	/**
	 * A page or perPage of 0 drops that parameter. For example,
	 * "beacons?page=:currentPage&perPage=:perPage" with page 0 and perPage 0 becomes
	 * "beacons?page=0&perPage=0", then "beacons?perPage=0", then "beacons?".
	 */
	private String buildPageUrl(int pageNumber) {
		String url = urlTemplate;
		if (!StringUtils.isBlank(url)){
			url = url.replace("page=:currentPage", "page=" + pageNumber);
			url = url.replace("perPage=:perPage", "perPage=" + pagination.getPerPage());
		}
		if (pageNumber == 0){
			url = url.replace("&page=" + pageNumber, "");
			url = url.replace("page=" + pageNumber + "&", "");
			url = url.replace("page=" + pageNumber, "");
		}
		if (pagination.getPerPage() == 0) {
			url = url.replace("&perPage=" + pagination.getPerPage(), "");
			url = url.replace("perPage=" + pagination.getPerPage() + "&", "");
			url = url.replace("perPage=" + pagination.getPerPage(), "");			
		}
		
		return url;
	}

	@Override
	protected Void doInBackground(Integer... pageNumbers) {
		return fetchPage(pageNumbers);
	}

	protected Void fetchPage(Integer... pageNumbers) {
		if (pageNumbers == null) {
			return null;
		}

		this.page = pageNumbers[0];
		BCLog.Log.d("BCPaginatorOperation", this.buildPageUrl(this.page));
		// Without a client no request is made, and the failure uses status 0.
		if (this.client == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            listener.onOperationFailed(error);
	    	return null;	    	
		}
		
		this.client.setUrl(this.getBaseUrl() + "/" + buildPageUrl(this.page));
		try {
			this.client.get();

			if (this.client.getStatus().isSuccess()) {
				String jsonResult = this.client.getResponseBody();
				if (!StringUtils.isBlank(jsonResult)) {
					listener.onJsonResponse(jsonResult);
				} else {
	                BCError error = new BCError(this.client.getStatus().getStatusCode(), "jsonResult is null");
	                listener.onOperationFailed(error);
				}
			} else {
                BCError error = new BCError(this.client.getStatus().getStatusCode(), "An error occured: " + this.client.getStatus().getBody());
                listener.onOperationFailed(error);
			}

			return null;
		} catch (Exception e) {
		    BCError error = null;
		    if (this.client.getStatus() == null) {
                error = new BCError(-1, e.toString());
		    } else {
                error = new BCError(this.client.getStatus().getStatusCode(), e.toString());
		    }
			listener.onOperationFailed(error);
			return null;
		} 
	}
	
	public void setPagination(BCPagination pagination) {
		this.pagination = pagination;
	}

	public void setListener(PaginationListener listener) {
		this.listener = listener;
	}

	public void setUrlTemplate(String urlTemplate) {
		this.urlTemplate = urlTemplate;
	}
}
