package com.midator.mission.resources;

public final class R {
    private R() {
        /* do nothing */
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 0x7f0c0000;
    }
}
