/* Stand-in for Google Play services sign-in: the sign-in service cannot run here. */
package com.google.android.gms.tasks;

/** The outcome of a finished call: its result, or the exception it failed with. */
public abstract class Task<TResult> {
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
