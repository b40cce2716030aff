/*
 * A double spliterator that is also its own DoubleConsumer: accept stores each incoming value, and
 * e hands the stored value to a DoubleConsumer action.
 */
package j$.util.stream;

import j$.util.Spliterator;

import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

final class x3 extends A3 implements j$.util.B, DoubleConsumer {
    /**
     * Holds only the latest accepted value; each accept overwrites it and e reads it back.
     */
    double value;

    public x3(Spliterator spliterator, long skip, long limit) {
        super(spliterator, skip, limit);
    }

    public x3(Spliterator spliterator, D3 parent) {
        super(spliterator, parent);
    }

    protected Spliterator c(Spliterator spliterator) {
        // The cast fails with ClassCastException unless the given spliterator implements
        // j$.util.B.
        return new x3((j$.util.B) spliterator, this);
    }

    protected void e(Object action) {
        ((DoubleConsumer) action).accept(this.value);
    }

    public void accept(double value) {
        this.value = value;
    }

    protected h3 f(int size) {
        return new e3(size);
    }

    public DoubleConsumer andThen(DoubleConsumer doubleConsumer) {
        return j$.com.android.tools.r8.a_2.a(this, doubleConsumer);
    }

    public void forEachRemaining(Consumer consumer) {
        j$.util.y.a(this, consumer);
    }

    public boolean tryAdvance(Consumer consumer) {
        return j$.util.y.f(this, consumer);
    }
}
