package com.obvatro.heromts.chart;

public final class R {
    private R() { }
    
    public static final class drawable {
        public static final int tooltipview_background;
        public static final int tooltipview_trading_history_background;
        
        static {
            tooltipview_background = 2131231123;
            tooltipview_trading_history_background = 2131231124;
        }
        
        private drawable() { }
    }
}
