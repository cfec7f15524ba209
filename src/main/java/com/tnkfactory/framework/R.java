package com.tnkfactory.framework;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131099736;
        public static final int colorPrimary = 2131099737;
        public static final int colorPrimaryDark = 2131099738;

        private color() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820584;

        private string() {
        }
    }
}
