package com.draveno.android;

/**
 * Interface definition for a callback to be invoked when an async operation has completed
 *
 * @param <T> The return type
 */
public interface ResultListener<T> {

  /**
   * Most ApiClient calls pass null here when parsing fails.
   */
  void onResult(T result);
}
