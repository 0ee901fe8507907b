package com.obdaren.mopar.ownersapp.parkingreminder.timepickerview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import org.joda.time.DateTime;

/**
 * Square picker for up to 720 minutes, with the label shown as HH:MM:SS. The dial turns 6 degrees
 * per minute, so 4320 degrees (12 turns) is the maximum.
 */
public class TimePickerView extends View
{
    //--------------------------------------------------
    // private member variables
    //--------------------------------------------------
    private DialWheel dial = new DialWheel();

    private float scale;
    private int size;
    private float centerX;
    private float dialAngle;
    /**
     * After setSeconds this holds only the 0-59 remainder. The minutes are moved into minutes.
     */
    private int seconds;
    /**
     * Total minutes, not minutes past the hour. For example, 90 means 01:30.
     */
    private int minutes;
    /**
     * Only set in onDraw, as minutes / 60.
     */
    private int hours;
    private boolean interactive = true;

    //--------------------------------------------------
    // style and appearance variables
    //--------------------------------------------------
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private Paint timeTextPaint = new Paint();
    private Paint instructionPaint = new Paint();
    private String instructionText;

    private int activeColor = 0xff000000;  // black
    private int enabledColor;
    private int disabledColor;
    private int dialColor;

    // ------------------------------------------------------------------------------------------------

    public TimePickerView( Context context )
    {
        super( context );
        loadResources();
    }

    public TimePickerView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        loadResources();
    }

    public TimePickerView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        loadResources();
    }

    private void loadResources(){

        boldTypeface = Typeface.createFromAsset( getContext().getApplicationContext().getAssets(),
                                                 "fonts/RobotoCondensed-Bold.ttf" );
        regularTypeface = Typeface.createFromAsset( getContext().getApplicationContext().getAssets(),
                                                    "fonts/Roboto-Regular.ttf" );
        dialColor = 0xffa6a6a6;
        enabledColor = getResources().getColor( R.color.mopar_gray_2 );
        disabledColor = getResources().getColor(R.color.button_disabled_content);

        //-------------------------
        // smaller paragraph text
        //-------------------------
        instructionPaint.setAntiAlias( true );
        instructionPaint.setColor( enabledColor );
        instructionPaint.setTypeface( regularTypeface );

        //---------------------------
        // the big thick time display
        //---------------------------
        timeTextPaint.setAntiAlias( true );
        timeTextPaint.setColor( activeColor );
        timeTextPaint.setTypeface( boldTypeface );

        instructionText = getResources().getString( R.string.Parking_Reminder_Parking_Reminder_Timer_Timer_Set_Instructions );

        //--------------------------------------------------------------------------
        // only allow interaction if we don't have an active parking timer in effect
        //--------------------------------------------------------------------------
        long timestamp = ((MoparApp)getContext().getApplicationContext()).getLongPreference( "parking_timestamp", (long) 0 );
        // Read at construction, so a view created while a timer is stored starts out ignoring
        // touches.
        interactive = ( timestamp == 0 );
    }

    /**
     * Makes the view a square sized by the measured height on tablets and by the
     * measured width otherwise, then lays out the dial for that size.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        if ( MoparApp.isTabletDevice() )
        {
            size = this.getMeasuredHeight();
        }
        else
        {
            size = this.getMeasuredWidth();
        }

        // all drawing dimensions are expressed in hundredths of the view size
        scale = (float) size / (float) 100;

        // inform the parent that we want a square of that size
        setMeasuredDimension( size, size );

        // The dial geometry depends on size, so it must be rebuilt after every measure.
        updateDialGeometry();
    }

    /**
     * Play the intro animation that sweeps the dial forward.
     */
    public void playIntroAnimation()
    {
        // 0 to 90 degrees sweeps the label to 15 minutes at 6 degrees each. Each frame pulls
        // minutes back from the dial.
        final ValueAnimator fillAnim = ValueAnimator.ofFloat( 0, (float) 90 );

        fillAnim.setDuration( 750 );
        fillAnim.setStartDelay( 150 );
        fillAnim.setInterpolator( new AccelerateDecelerateInterpolator() );
        fillAnim.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                float angle = (float) animation.getAnimatedValue();
                dial.setAngle( angle );
                syncTimeFromDial();
                TimePickerView.this.invalidate();
            }
        } );
        fillAnim.start();

    }

    /**
     * Getter for the currently selected time.
     */
    public DateTime getSelectedTime()
    {
        // Uses the hours value from the last onDraw. For hours 1 and minutes 90: 3,600,000 +
        // (30*60 - 1)*1000 = 5,399,000 ms, one second short of 90 minutes.
        long ts = System.currentTimeMillis() +  hours*60*60*1000 + ( (minutes-(hours*60))*60 - 1 )*1000;
        DateTime time = new DateTime( ts );
        return time;
    }

    /**
     * Determine exactly how many millis into the future this timer is set for.
     */
    public long getTimeDiff()
    {
        // Same arithmetic as getSelectedTime, without the current time.
        return  hours*60*60*1000 + ( (minutes-(hours*60))*60 - 1 )*1000;
    }

    private void updateDialGeometry()
    {
        centerX = size / 2.0f;

        timeTextPaint.setTextSize( 16.5f * scale );
        timeTextPaint.setTextScaleX( (float) 0.95 );

        instructionPaint.setTextSize( 3.8f * scale );

        float radius = 40.62f * this.scale;
        float strokeWidth = 1.75f;
        // 360 / 60 gives 6 degrees per snap, which is one minute.
        int segments = 60;  // snap positions per revolution
        // DialWheel multiplies this by 6, giving a 4320-degree sweep.
        int maxTime = 720;  // maximum number of minutes on the dial

        dial.setup( this,
                    size,
                    radius,
                    this.scale,
                    strokeWidth,
                    segments,
                    maxTime,
                    "M",
                    dialColor,
                    MoparApp.brandMainColor,
                    MoparApp.brandPressedColor,
                    MoparApp.brandSecondaryColor,
                    disabledColor,
                    boldTypeface );
    }


    /**
     * Sync the label time from the angle of the the on screen dial when the user
     * drags the control wheel in either direction.
     */
    private void syncTimeFromDial()
    {
        dialAngle = dial.getAngle();

        // Fling overscroll and drag damping can push the dial past either end. Clamping keeps the
        // label between 00:00 and 12:00.
        if ( dialAngle < (float) 0 )
        {
            dialAngle = (float) 0;
        }
        else if ( dialAngle > (float) 4320 )
        {
            dialAngle = (float) 4320;
        }

        minutes = this.angleToMinutes( dialAngle );
    }


    //----------------------------------------------------------------------------------------
    // Draw selector components
    //----------------------------------------------------------------------------------------
    @Override
    protected void onDraw( Canvas canvas )
    {
        canvas.save();

        // draw the selector wheel
        this.dial.draw( canvas );

        // Dial animators only invalidate, so minutes is synced here on every frame while the dial
        // is animating.
        if ( dial.isAnimating() )
        {
            syncTimeFromDial();
        }

        // sync the text label with the current time
        hours = minutes / 60;
        String text = String.format("%02d", hours ) + ":" +
                      String.format("%02d", minutes-(hours*60)) + ":" +
                      String.format("%02d", seconds);

        float textWidth = timeTextPaint.measureText( text );
        float x = centerX - textWidth / 2;
        canvas.drawText( "" + text, x, 53f * this.scale, timeTextPaint );

        // draw the instructions
        textWidth = instructionPaint.measureText( instructionText );
        x = centerX - textWidth / 2;
        canvas.drawText( instructionText, x, 58.9f * this.scale, this.instructionPaint );
    }

    public int angleToMinutes( float angle )
    {
        // 6 degrees per minute, rounded: 93 degrees gives 15.5, which rounds to 16.
        return Math.round( angle / 6.0f );
    }


    //----------------------------------------------------------------------------------------
    // method to handle all touches that occur within the bounds of the view
    //----------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        if ( !interactive )
            return false;

        boolean handled = false;

        // ACTION_MASK strips the pointer index so multi-touch actions match these cases.
        switch ( event.getAction() & MotionEvent.ACTION_MASK )
        {
            case MotionEvent.ACTION_DOWN:

                // Grabbing the dial halts any scroll, settle or snap in progress.
                if ( this.dial.isAnimating() )
                {
                    this.dial.cancelAnimations();
                }

                // Only a touch on the knob starts a drag. Returning true on ACTION_DOWN is what
                // makes the later MOVE and UP events arrive.
                if ( this.dial.getBounds().contains( event.getX(), event.getY() ) )
                {
                    this.dial.handleTouch( event );
                    return true;
                }

                break;

            case MotionEvent.ACTION_MOVE:

                if ( this.dial.isTouching() )
                {
                    this.dial.handleTouch( event );
                }

                break;


            // when the user picks up their finger, pass the release on to the dial
            case MotionEvent.ACTION_UP:
                if ( this.dial.isTouching() )
                {
                    this.dial.handleTouch( event );
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        this.invalidate();
        return handled;
    }

    // ----------------------------------------------------------------------------------

    /**
     * Show the stored countdown in disabled colors and disable interaction
     */
    public void showCountdown()
    {
        // Locks input, greys out the text and dial, and sets the dial from the time left until the
        // stored expiry.
        interactive = false;
        dial.cancelAnimations();

        long timestamp = ((MoparApp)getContext().getApplicationContext()).getLongPreference( "parking_timestamp", (long) 0 );

        //-------------------------------------------------------------------------------------------------
        // If the alarm has a value, then display it for the user on screen.  Otherwise, initialize it to 0
        //-------------------------------------------------------------------------------------------------
        timeTextPaint.setColor( disabledColor );
        instructionPaint.setColor( disabledColor );
        dial.setActive( false );

        if ( timestamp == 0 )
            dial.setAngle( (float) 0 );
        else
        {
            // Same rounding to the nearest second as the fragment's tick.
            int seconds = Math.round( (float) ( timestamp - System.currentTimeMillis() ) / (float) 1000.0 );
            setSeconds( seconds );
        }

        invalidate();
    }

    /**
     * Reset the timer view to zero and enable interaction
     */
    public void showSetting()
    {
        interactive = true;

        timeTextPaint.setColor( activeColor );
        instructionPaint.setColor( enabledColor );
        dial.setAngle( (float) 0 );
        dial.setActive( true );
        // Both are zeroed here. hours follows on the next draw.
        seconds = minutes = 0;

        invalidate();
    }

    // ----------------------------------------------------------------------------------

    /**
     * Programatically set the remaining alarm time.
     */
    public void setSeconds( int seconds )
    {
        // An expired or negative count clamps to 0.
        this.seconds = seconds > 0 ? seconds : 0;

        this.minutes = (int) Math.floor( (float) this.seconds / (float) 60.0 );
        // 10 seconds per degree, because 6 degrees is 60 seconds. For example, 5,430 s gives 90
        // minutes, an angle of 543 degrees, and 30 seconds left over.
        final float angle = (float) this.seconds / (float) 10.0;
        this.dial.setAngle( angle );

        // update the seconds to remove minutes
        this.seconds -= this.minutes * 60;

        invalidate();
    }}
