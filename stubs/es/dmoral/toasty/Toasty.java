// Working replacement for es.dmoral.toasty: the library is not served by the registry reachable
// here (not served), so this small version makes the same styled toasts.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts whose text is drawn in the typeface and size set through Config, white on a rounded
 * background coloured by the toast's kind.
 */
public final class Toasty {

    private static final int NORMAL_COLOR = Color.parseColor("#353A3E");
    private static final int INFO_COLOR = Color.parseColor("#3F51B5");
    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int ERROR_COLOR = Color.parseColor("#D50000");
    private static final int WARNING_COLOR = Color.parseColor("#FFA900");
    private static final int TEXT_COLOR = Color.parseColor("#FFFFFF");

    private static Typeface currentTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    private static int textSize = 16; // in sp
    private static boolean tintIcon = true;

    private Toasty() {
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return custom(context, message, NORMAL_COLOR, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return custom(context, message, INFO_COLOR, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return custom(context, message, SUCCESS_COLOR, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return custom(context, message, ERROR_COLOR, duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return custom(context, message, WARNING_COLOR, duration);
    }

    /**
     * The toast carries the message as its text too, so it reads the same whichever way it is
     * shown; its view is the styled one.
     */
    @SuppressWarnings("deprecation")
    private static Toast custom(Context context, CharSequence message, int backgroundColor, int duration) {
        Toast toast = Toast.makeText(context, message, duration);

        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(24 * density);

        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(TEXT_COLOR);
        textView.setTypeface(currentTypeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        int horizontal = Math.round(24 * density);
        int vertical = Math.round(12 * density);
        textView.setPadding(horizontal, vertical, horizontal, vertical);
        textView.setBackground(background);

        toast.setView(textView);
        return toast;
    }

    /**
     * Collects settings and makes them current on apply(). Each getInstance starts from the
     * current settings.
     */
    public static final class Config {
        private Typeface typeface = Toasty.currentTypeface;
        private int textSize = Toasty.textSize;
        private boolean tintIcon = Toasty.tintIcon;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        /** Toasts here show no icon, so the setting is only kept. */
        public Config tintIcon(boolean tintIcon) {
            this.tintIcon = tintIcon;
            return this;
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        public void apply() {
            Toasty.currentTypeface = typeface;
            Toasty.textSize = textSize;
            Toasty.tintIcon = tintIcon;
        }
    }
}
