/*
 * Thread-local whose value in each thread starts as a boxed Long zero.
 */
package app.dynamite;

public final class ZeroLongThreadLocal extends ThreadLocal {
    @Override // java.lang.ThreadLocal
    public final Object initialValue() {
        return 0L;
    }
}
