package com.norvovo.beantest;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_norvovo = 0x7f010000;
        private drawable() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f030000;
        private xml() {}
    }
}
