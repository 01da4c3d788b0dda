package com.daldenia.core;

/**
 * Callback handed a value when an action completes.
 */
public interface ActionCallback<T> {
	void onAction(T t);
}
