// Stand-in for the old Play Core library's task listener (com.google.android.play:core 1.x, which
// no registry here serves).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
	void onSuccess(ResultT result);
}
