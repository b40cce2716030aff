/*
 * An abstract double stream stage whose final mode decides only what M reports: true for 0, false
 * for every other value. unordered, parallel, sequential and spliterator run the same code in
 * every mode, matching y's versions of those methods.
 */
package j$.util.stream;

import j$.util.Spliterator;

abstract class z extends A {
    public final int mode;

    public z(b source, int flags, int mode) {
        // set before the super call so that M() already sees it during construction
        this.mode = mode;
        super(source, flags);
    }

    final boolean M() {
        // Example: mode 0 returns true, while mode 1 or -1 falls to default and returns false.
        switch (this.mode) {
            case 0:
                return true;
            default:
                return false;
        }
    }

    public final BaseStream unordered() {
        // Both branches are identical, as in the three methods below, so mode changes nothing
        // here.
        switch (this.mode) {
            case 0:
                return !H() ? this : new x(this, b3.r, 0);
            default:
                return !H() ? this : new x(this, b3.r, 0);
        }
    }

    public final DoubleStream parallel() {
        switch (this.mode) {
            case 0:
                parallel_2();
                return (DoubleStream) this;
            default:
                parallel_2();
                return (DoubleStream) this;
        }
    }

    public final DoubleStream sequential() {
        switch (this.mode) {
            case 0:
                sequential_2();
                return (DoubleStream) this;
            default:
                sequential_2();
                return (DoubleStream) this;
        }
    }

    public final Spliterator spliterator() {
        switch (this.mode) {
            case 0:
                return spliterator_2();
            default:
                return spliterator_2();
        }
    }
}
