package com.dalleria.mtranskey;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int btnOK = 2131361929;
        public static final int main = 2131362477;
        public static final int resultLayout = 2131362631;

        private id() {
        }
    }

    public static final class layout {
        public static final int mt_decode_test_activity = 2131558619;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int mt_logo_raon = 2131231073;
        public static final int mt_underline_bg = 2131231074;

        private drawable() {
        }
    }

    public static final class color {
        public static final int raon_200 = 2131100348;
        public static final int raon_500 = 2131100349;
        public static final int raon_700 = 2131100350;
        public static final int mt_demo_black = 2131100271;
        public static final int mt_demo_white = 2131100272;

        private color() {
        }
    }

    public static final class style {
        public static final int MTDemoToolbar = 2131886361;
        public static final int MTDemoUnderlineEdit = 2131886362;

        private style() {
        }
    }
}
