/*
 * Stand-in for the Toasty library's Toasty (es.dmoral.toasty), written from this project's callers: the "normal"
 * style is a plain android.widget.Toast.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

    /**
     * @param duration Toast.LENGTH_SHORT / Toast.LENGTH_LONG
     * @return 普通样式的 Toast（调用方 show()）
     */
    public static Toast normal(Context context, CharSequence message, int duration) {
        // Toasty's own normal() puts its styled view and background on the Toast, while this one
        // keeps the system toast's look.
        return Toast.makeText(context, message, duration);
    }
}
