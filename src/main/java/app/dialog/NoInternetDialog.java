/*
 * Builds a full-screen dialog with no title bar from a layout and gives its settings button the
 * first selection and focus. getInstance caches one dialog per context in a static field. A click
 * on the button and the view update step only write a log line.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.dt.otadownloader.logger.DTLog;
import com.te.mbcfirmware.update.R;

public class NoInternetDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = NoInternetDialog.class.getSimpleName();
    /**
     * Holds the dialog last made by getInstance, and through it that dialog's context, until a
     * call with a different context replaces it.
     */
    private static NoInternetDialog instance;
    private Context context;
    private Button settingsButton;

    public NoInternetDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The instance is kept while callers pass the same context. Another context, such as a new
     * activity after the first was destroyed, gets a new instance bound to it.
     */
    public static NoInternetDialog getInstance(Context activity) {
        // Compares contexts by reference, so only the very same object reuses the cached dialog.
        if (instance == null || instance.context != activity) {
            instance = new NoInternetDialog(activity);
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.no_internet_pop_up);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        settingsButton = findViewById(R.id.settings_btn);
        settingsButton.setOnClickListener(this);
        settingsButton.setSelected(true);
        settingsButton.requestFocus();
        updateView();
    }

    private void updateView() {
        DTLog.e(TAG, "updateView called");
    }

    @Override
    public void onClick(View v) {
        DTLog.e(TAG, "onClick called");
    }
}
