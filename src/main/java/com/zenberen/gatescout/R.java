package com.zenberen.gatescout;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f010000;
    }
}
