/*
 * A single TextView serves as the toast's view, showing the message with the icon at its start on
 * a dark translucent background; the setters change that view or the toast, and show displays it.
 */
package toast;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast that shows an icon beside its message.
 */
public class InfoToast {

    private final Toast toast;
    private final TextView view;

    public InfoToast(Context context) {
        toast = new Toast(context);
        view = new TextView(context);
        // 16 dp in pixels at the screen density, for example 32 px at density 2.0; the same value
        // pads all sides and separates the icon from the text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(Color.parseColor("#E0263238"));
        view.setTextColor(Color.WHITE);
        toast.setView(view);
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    public void setIcon(int drawableId) {
        // The relative setter puts the icon on the start side, which is the right in right-to-left
        // layouts; 0 leaves a side without a drawable.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableId, 0, 0, 0);
    }

    public void setMessage(String message) {
        view.setText(message);
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }
}
