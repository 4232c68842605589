/*
 * Callback interface that reports whether an operation succeeded, along with a result string.
 */
package com.cydero.seeklove2;

public interface ResultCallback {
	void onResult(boolean onSuccess, String result);
}
