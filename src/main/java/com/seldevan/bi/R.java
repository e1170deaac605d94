package com.seldevan.bi;

public final class R {
    public static final class attr {
    }
    public static final class id {
        public static final int collect=0x7f030000;
        public static final int get=0x7f030001;
        public static final int delete=0x7f030002;
        public static final int upload=0x7f030003;
    }
    public static final class layout {
        public static final int simple_activity=0x7f020000;
    }
}
