package com.mibedor;

/**
 * Completion callback of an operation that reports whether it succeeded.
 */
public interface MyCallback {
	void onComplete(Boolean was_execution_successful);
}
