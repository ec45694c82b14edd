// Stand-in for the vendor's tuple holders (public final fields item1, item2).
package kd.wtc.wtbs.common.util;

public final class Tuples {

    private Tuples() {
    }

    public static <A, B> Tuple2<A, B> of(A item1, B item2) {
        return new Tuple2<>(item1, item2);
    }

    public static final class Tuple2<A, B> {
        public final A item1;
        public final B item2;

        public Tuple2(A item1, B item2) {
            this.item1 = item1;
            this.item2 = item2;
        }
    }
}
