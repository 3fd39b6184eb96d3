/*
 * Callback base with start and stop hooks that subclasses implement.
 */
package app.image.callback;

public abstract class StateListener {
    public abstract void onStart();

    public abstract void onStop();
}
