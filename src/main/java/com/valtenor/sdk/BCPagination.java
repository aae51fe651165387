package com.valtenor.sdk;

/**
 * The pagination object of a paged response: the page returned, the number of pages and the page
 * size. Gson fills it from "pagination"; a fresh one is page 0 of 0 with no page size.
 */
class BCPagination {

    private int page;
    private int pageCount;
    private int perPage;

    public int getPage() {
        return page;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }
}
