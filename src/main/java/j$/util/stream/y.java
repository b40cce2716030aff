/*
 * A double stream stage built over a spliterator: forEach and forEachOrdered, when not parallel,
 * drain A.U(P()) straight into the consumer, while parallel runs take the superclass path; N and M
 * throw UnsupportedOperationException.
 */
package j$.util.stream;

import j$.util.Spliterator;

import java.util.function.DoubleConsumer;

final class y extends A {
    public y(Spliterator spliterator, int flags, boolean parallel) {
        super(spliterator, flags, parallel);
    }

    final m2 N(int flags, m2 sink) {
        throw new UnsupportedOperationException();
    }

    public BaseStream unordered() {
        // Only when H() is true is a new x stage built; otherwise repeated calls return this same
        // object.
        return !H() ? this : new x(this, b3.r, 0);
    }

    public DoubleStream parallel() {
        parallel_2();
        // Returns this stage itself, not a new stream.
        return (DoubleStream) this;
    }

    public DoubleStream sequential() {
        sequential_2();
        return (DoubleStream) this;
    }

    public Spliterator spliterator() {
        return spliterator_2();
    }

    public void forEach(DoubleConsumer doubleConsumer) {
        if (!isParallel()) {
            A.U(P()).forEachRemaining(doubleConsumer);
        } else {
            super.forEach(doubleConsumer);
        }
    }

    public void forEachOrdered(DoubleConsumer doubleConsumer) {
        if (!isParallel()) {
            A.U(P()).forEachRemaining(doubleConsumer);
        } else {
            super.forEachOrdered(doubleConsumer);
        }
    }

    final boolean M() {
        throw new UnsupportedOperationException();
    }
}
