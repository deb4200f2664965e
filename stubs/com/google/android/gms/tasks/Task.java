// Stand-in for Google Play services' Task: an already finished task that calls each listener at once.
package com.google.android.gms.tasks;

public class Task<T> {
  private final T result;
  private final Exception exception;

  Task(T result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    listener.onComplete(this);
    return this;
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    if (isSuccessful()) listener.onSuccess(result);
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) {
    if (!isSuccessful()) listener.onFailure(exception);
    return this;
  }

  /**
   * Never calls the listener, since no task here is ever canceled.
   */
  public Task<T> addOnCanceledListener(OnCanceledListener listener) {
    return this;
  }
}
