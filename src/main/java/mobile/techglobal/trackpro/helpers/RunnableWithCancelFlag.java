/*
 * A `Runnable` whose `run` does nothing and which carries a public `CancelFlag` that callers can
 * set.
 */
package mobile.techglobal.trackpro.helpers;

public class RunnableWithCancelFlag implements Runnable {
    public  boolean CancelFlag = false;

    @Override
    public void run() {

    }
}
