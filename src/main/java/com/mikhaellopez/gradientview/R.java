package com.mikhaellopez.gradientview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int gv_alpha_end = 2130903569;
        public static final int gv_alpha_start = 2130903570;
        public static final int gv_direction = 2130903571;
        public static final int gv_end = 2130903572;
        public static final int gv_start = 2130903573;
        private attr() {}
    }

    public static final class styleable {
        public static final int[] GradientView;
        public static final int GradientView_gv_alpha_end = 0;
        public static final int GradientView_gv_alpha_start = 1;
        public static final int GradientView_gv_direction = 2;
        public static final int GradientView_gv_end = 3;
        public static final int GradientView_gv_start = 4;
        private styleable() {}

        static {
            GradientView = new int[]{2130903569, 2130903570, 2130903571, 2130903572, 2130903573};
        }
    }
}
