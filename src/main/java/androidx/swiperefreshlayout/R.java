package androidx.swiperefreshlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int swipeRefreshLayoutProgressSpinnerBackgroundColor;

        private attr() {}

        static {
            swipeRefreshLayoutProgressSpinnerBackgroundColor = 0x7f040446;
        }
    }

    public static final class styleable {
        public static int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor;
        public static int[] SwipeRefreshLayout;

        private styleable() {}

        static {
            SwipeRefreshLayout = new int[]{0x7f040446};
        }
    }
}
