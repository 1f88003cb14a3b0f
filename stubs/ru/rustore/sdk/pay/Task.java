// Stand-in for RuStore's pay SDK, which no registry serves here; billing is not rebuilt: it answers unpaid.
package ru.rustore.sdk.pay;

/** An answer that is already there: a listener added runs at once, on the caller's thread. */
public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Throwable error); }

    private final T result;
    private final Throwable error;

    Task(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
