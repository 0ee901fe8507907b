/*
 * An EditText whose activated state drives both its focusability and the colour of its parent,
 * which acts as a border. Activated gives full alpha and the brand main colour; deactivated gives
 * the k40 colour and, when fading is on, 75% alpha. A back key seen before the IME deactivates the
 * field and then notifies an optional OnDeactivatedListener. With the reactive border on,
 * setActivated casts getParent() to ViewGroup and calls into it, so the view must sit inside a
 * ViewGroup whenever it runs.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

public class BrandedEditText extends EditText {

    public interface OnDeactivatedListener {
        public void onDeactivated();
    }

    private OnDeactivatedListener deactivatedListener;

    /**
     * Both flags default to true and are read only inside setActivated, so a change takes effect
     * on the next setActivated call.
     */
    private boolean fadeOnDeactivate = true;
    private boolean brandColorReactiveBorder = true;

    public BrandedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MoparApp.robotoRegular);
    }

    public void setFadeOnDeactivate(boolean fadeOnDeactivate) {
        this.fadeOnDeactivate = fadeOnDeactivate;
    }

    public void setBrandColorReactiveBorder(boolean brandColorReactiveBorder) {
        this.brandColorReactiveBorder = brandColorReactiveBorder;
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        ViewGroup parent = ((ViewGroup) getParent());

        if (activated) {
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);

            if (brandColorReactiveBorder) {
                parent.setAlpha(1.0f);
                parent.setBackgroundColor(MoparApp.brandMainColor);
            }
        }
        else {
            // Dropping focusability keeps a deactivated field from taking input until
            // setActivated(true) restores it.
            this.setFocusable(false);
            this.setFocusableInTouchMode(false);

            if (brandColorReactiveBorder) {
                if (fadeOnDeactivate) {
                    parent.setAlpha(0.75f);
                }

                parent.setBackgroundColor(getResources().getColor(R.color.k40));
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The field is deactivated before the listener runs, so the listener already sees
        // isActivated() as false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setActivated(false);
            if (deactivatedListener != null) {
                deactivatedListener.onDeactivated();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnDeactivatedListener(OnDeactivatedListener deactivatedListener) {
        this.deactivatedListener = deactivatedListener;
    }
}
