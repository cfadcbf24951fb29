/*
 * Shows a full-screen, untitled popup with a message and a positive and a negative button, and
 * drives it from remote-control keys. The constructor inflates the layout and installs one key
 * listener, and every key-up then passes through handleKeyUp. Back goes straight to the callback.
 * Left and right move focus between the buttons, mirrored for right-to-left locales. Center fires
 * the focused button's callback, and up and down decide between the grid and the buttons. Callers
 * set the callback and texts before show(), and dismiss() drops the callback reference.
 */
package com.te.mbcfirmware.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.dt.otadownloader.logger.DTLog;

import java.util.Locale;

/*
 * This class is used to create a popup dialog which is used to ask user for a
 * confirmation. ie it shows a message and two actions yes or no
 */
public class ConfirmationDialog extends Dialog {

    /**
     * Receives the result of back and of both buttons; set by setCallback and cleared to null in
     * dismiss.
     */
    private ConfirmationCallback listener;
    private Handler handler;
    /**
     * When true, performFocusedAction closes the dialog right after calling onPositive.
     */
    private boolean dismissOnPositive;
    /**
     * When true, performFocusedAction closes the dialog right after calling onNegative.
     */
    private boolean dismissOnNegative;
    private TextView msgView;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Grid consulted by handleUp and handleDown; the constructor gives it no adapter.
     */
    private VerticalGridView gridView = null;

    /**
     * Closes the dialog only if it is still showing; dismiss removes this runnable from handler so
     * a queued one cannot fire after closing.
     */
    private Runnable dismissRunnable = () -> dismissIfShowing();

    /**
     * The activity owns the dialog window; context is used only to read the current locale for the
     * right-to-left checks, and when it is null the default locale is used instead.
     */
    public ConfirmationDialog(Activity activity, Context context) {
        super(activity);
        this.context=context;
        // Android requires window features to be requested before setContentView, so this must
        // stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DTLog.e("ConfirmationDialog", "NewConfirmationActivity constructor called");
        setContentView(R.layout.pop_up_dialog_layout);
        if(getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.color.confirmation_dialog_layout_background_color);
            // MATCH_PARENT in both directions makes the dialog cover the whole screen, with the
            // background colour filling it.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        msgView = findViewById(R.id.new_confirmation_dialog_text);
        positiveButton = findViewById(R.id.new_positivebutton);
        negativeButton = findViewById(R.id.new_negativebutton);
        gridView = findViewById(R.id.new_vertical_grid_view);
        gridView.setAdapter(null);
        gridView.setHasFixedSize(true);
        // Start on the positive button so that center confirms at once; show() makes the same
        // choice again.
        positiveButton.requestFocus();
        setOnKeyListener((dialogInterface, keyCode, keyEvent) -> onKeyEvent(dialogInterface, keyCode, keyEvent));
    }

    Context context;

    /**
     * Only key-up events are handled; key-down events return false and are left to the dialog's
     * default key handling.
     */
    private boolean onKeyEvent(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            return handleKeyUp(keyEvent);
        }
        return false;
    }

    /**
     * Acts only when some view has focus and that view has a parent, otherwise it returns false;
     * true means the key was consumed. Back calls onBack without closing the dialog.
     */
    private boolean handleKeyUp(KeyEvent keyEvent) {
        DTLog.e("ConfirmationDialog", "onKeyUp: Boss im in master contrrol ... I will force every up key no matter what " + keyEvent.getKeyCode());
        View v = ConfirmationDialog.this.getCurrentFocus();
        if (v != null) {
            DTLog.e("ConfirmationDialog", "Passing stage view != null " + v);
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                DTLog.e("ConfirmationDialog", "Passing stage parent != null " + parent);
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    DTLog.e("ConfirmationDialog", "back");
                    listener.onBack();
                    return true;
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    DTLog.e("ConfirmationDialog", "left " + positiveButton.hasFocus()+" "+Locale.getDefault()+" "+ TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()));
                    return moveFocusLeft();
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    DTLog.e("ConfirmationDialog", "right " + negativeButton.hasFocus()+" "+Locale.getDefault()+" "+ TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()));
                    return moveFocusRight();
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                    DTLog.d("ConfirmationDialog", "handleAction: " + positiveButton.hasFocus() + " " + negativeButton.hasFocus());
                    return performFocusedAction();
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    DTLog.d("ConfirmationDialog", "handleAction: getting down ");
                    return handleDown();
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    DTLog.d("ConfirmationDialog", "handleAction: getting up ");
                    return handleUp();
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Example: positive focused, callback set, dismissOnPositive true, so onPositive runs and then
     * the dialog closes. True is returned even without a callback, so the key is still consumed;
     * with neither button focused it returns false.
     */
    private boolean performFocusedAction() {
        boolean result = false;
        if (positiveButton.hasFocus()) {
            if (listener != null) {
                DTLog.e("ConfirmationDialog", "handleAction: in positive click ");
                listener.onPositive();
                if (dismissOnPositive) dismiss();
            }
            result = true;
        } else if (negativeButton.hasFocus()) {
            if (listener != null) {
                DTLog.e("ConfirmationDialog", "handleAction: in negative click ");
                listener.onNegative();
                if (dismissOnNegative) dismiss();
            }
            result = true;
        }
        return result;
    }

    /**
     * In a left-to-right locale, left moves from negative to positive, so positive sits on the
     * left; in a right-to-left locale, left moves from positive to negative. The result is true
     * only when focus actually moved, so at the edge the key falls through.
     */
    private boolean moveFocusLeft() {
        boolean result = false;
        if(context!=null){
            // Uses the first locale of the context's configuration, which follows the system
            // setting.
            if(TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration().getLocales().get(0))== View.LAYOUT_DIRECTION_RTL){
                if (positiveButton.hasFocus()) {
                    negativeButton.requestFocus();
                    result = true;
                }
            }else if (negativeButton.hasFocus()) {
                positiveButton.requestFocus();
                result = true;
            }
        }else if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())== View.LAYOUT_DIRECTION_RTL){
            if (positiveButton.hasFocus()) {
                negativeButton.requestFocus();
                result = true;
            }
        }else if (negativeButton.hasFocus()) {
            positiveButton.requestFocus();
            result = true;
        }
        return result;
    }

    /**
     * Mirror of moveFocusLeft: left-to-right goes positive to negative, right-to-left goes
     * negative to positive, and true is returned only on a move.
     */
    private boolean moveFocusRight() {
        boolean result = false;
        if(context!=null){
            if(TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration().getLocales().get(0))== View.LAYOUT_DIRECTION_RTL){
                if (negativeButton.hasFocus()) {
                    positiveButton.requestFocus();
                    result = true;
                }
            }else if (positiveButton.hasFocus()) {
                negativeButton.requestFocus();
                result = true;
            }
        }else if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())== View.LAYOUT_DIRECTION_RTL){
            if (negativeButton.hasFocus()) {
                positiveButton.requestFocus();
                result = true;
            }
        }else if (positiveButton.hasFocus()) {
            negativeButton.requestFocus();
            result = true;
        }
        return result;
    }

    /**
     * No branch sets result to true, so down always returns false and the dialog's default focus
     * search handles it.
     */
    private boolean handleDown() {
        boolean result = false;
        if (this.gridView != null && this.gridView.getVisibility() == View.VISIBLE) {
            if (!gridView.hasFocus()) {
                DTLog.d("ConfirmationDialog", "handleAction: getting down inside visibility");
                result=false;
            }
        }
        if(this.gridView != null && this.gridView.getVisibility() == View.GONE) {
            result=false;
        }
        return result;
    }

    /**
     * With the grid visible but unfocused, up moves focus to the grid's first item and consumes
     * the key. Otherwise it re-requests focus on the button that had it, or on positive, and
     * returns false.
     */
    private boolean handleUp() {
        if (this.gridView != null && this.gridView.getVisibility() == View.VISIBLE) {
            if (!gridView.hasFocus()) {
                DTLog.d("ConfirmationDialog", "handleAction: getting up inside visibility");
                this.gridView.requestFocus();
                this.gridView.setSelectedPosition(0);
                return true;
            }
        }
        if (negativeButton.hasFocus()) {
            this.negativeButton.requestFocus();
        } else {
            this.positiveButton.requestFocus();
        }
        return false;
    }

    private void dismissIfShowing() {
        DTLog.d("ConfirmationDialog", "run: ");
        // The isShowing check stops a second dismiss on a dialog that is already closed.
        if (isShowing()) {
            DTLog.d("ConfirmationDialog", "run:isShowing ");
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Close first, then cancel any queued auto-dismiss, then drop the callback so the dialog
        // no longer holds the caller.
        super.dismiss();
        DTLog.e("ConfirmationDialog", "***************dismiis pop up callback");
        if (handler != null) {
            DTLog.e("ConfirmationDialog", "***************dismiis pop up callback and handler not null");
            handler.removeCallbacks(dismissRunnable);
        }
        listener = null;
    }

    // Callback to get the result from the pop up dialog
    public interface ConfirmationCallback {
        void onPositive();
        void onBack();
        void onNegative();
    }

    /**
     * Back calls onBack directly, so set a callback before the dialog receives keys.
     */
    public void setCallback(ConfirmationCallback listener) {
        this.listener = listener;
    }

    /**
     * A null message keeps the text the layout already shows.
     */
    public void setMessage(String message) {
        if (message != null) msgView.setText(message);
    }

    /**
     * A null text keeps the negative button's current label.
     */
    public void setNegativeText(String negativeText) {
        DTLog.e("ConfirmationDialog", "set negative button" + negativeText);
        if (negativeText != null) negativeButton.setText(negativeText);
    }

    /**
     * A null text keeps the positive button's current label.
     */
    public void setPositiveText(String positiveText) {
        if (positiveText != null) positiveButton.setText(positiveText);
    }

    /**
     * Focus is set before super.show() so the first key press lands on a visible button.
     */
    @Override
    public void show() {
        // Focus the positive button when it is visible, otherwise the negative one.
        if (positiveButton.getVisibility() == View.VISIBLE) {
            positiveButton.requestFocus();
        } else {
            negativeButton.requestFocus();
        }
        super.show();
    }
}
