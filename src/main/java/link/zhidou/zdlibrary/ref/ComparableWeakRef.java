package link.zhidou.zdlibrary.ref;

import java.lang.ref.WeakReference;

/**
 * A weak reference that equals another one holding the same referent, so lists of them can
 * be searched with contains and remove.
 */
public class ComparableWeakRef<T> extends WeakReference<T> {

    public ComparableWeakRef(T referent) {
        super(referent);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComparableWeakRef && get() == ((ComparableWeakRef<?>) obj).get();
    }

    @Override
    public int hashCode() {
        T t = get();
        return t == null ? 0 : System.identityHashCode(t);
    }
}
