/*
 * Models a circular drag dial that turns through several laps and draws itself onto a host view's
 * canvas. The host calls setup first, since it supplies the view, geometry, colors and scroller
 * that every later call uses; it then forwards touches through handleTouch and calls draw on each
 * frame. A drag sets the angle directly from the touch position. Release either flings with a
 * Scroller-driven animation or snaps to the nearest spoke. The angle counts total degrees across
 * laps, with 0 at the top and clockwise positive, and revolution and lastAngle are kept in step so
 * the drawing and the lap-crossing detection agree.
 */
package com.obdaren.mopar.ownersapp.parkingreminder.timepickerview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Scroller;

import com.obdaren.mopar.ownersapp.common.CommonUtils;

import java.util.LinkedList;

public class DialWheel
{
    private View view;

    //------------------------------------------------------------------------
    // state flags and variables used throughout the dial's lifecycle
    //------------------------------------------------------------------------
    private float angle;
    /**
     * Angle within the current lap (0 to 360) of the previous touch, compared with each new touch
     * to detect crossing the top of the dial.
     */
    private float lastAngle;
    private float touchAngle;
    private float scrollDelta;
    /**
     * Zero-based lap the knob is in; -1 means the dial sits at or before its start, and draw shows
     * only the guide ring.
     */
    private int revolution;
    private float density;
    private boolean lastForward;
    private boolean flingForward;
    private boolean touching;
    /**
     * Number of laps the dial allows, derived in setup from the maximum time; the last valid lap
     * index is revolutionCount - 1.
     */
    private int revolutionCount;
    /**
     * Set by a press or a fling and cleared when a settle or snap animation ends; the host uses it
     * to decide when to resync its value from the angle.
     */
    private boolean animating;
    /**
     * When false, draw uses the disabled colors and a finished snap pins the dial back to its
     * start state.
     */
    private boolean active;

    private final float minAngle = 0;
    private final float overscroll = 8;  // how many degrees past either end a fling can rotate

    private ValueAnimator settleAnimator;
    private ValueAnimator snapAnimator;
    private ValueAnimator pressAnimator;
    private long pressStartTime;
    /**
     * Runs from 0 (released) to 100 (fully pressed), and scales the stroke width, knob radius and
     * knob color blend in draw.
     */
    private int pressProgress;    // a temporary value animated as the knob is pressed

    private float strokeWidth;
    private int segments;
    /**
     * Upper limit of angle in degrees, stored by setup as six times the minutes passed in.
     */
    private int maxSweep;
    private String label;

    //------------------------------------------------------------------------
    // variables used for drawing and positioning the dial and its components
    //------------------------------------------------------------------------
    private RectF ringRect;   // the bounds of the guide circle
    private Paint knobPaint;  // the Paint object for the knob
    private Paint arcPaint;   // the Paint object used to draw the arc drawn as progress is made
    private Paint ringPaint;  // the Paint object used to draw the guide circle
    private Paint labelPaint; // the Paint object used to draw the label on the knob

    private float radius;   // the radius of the dial's arc
    private float knobX, knobY, knobRadius;    // the location of the dial knob
    private float centerX;

    //------------------------------------------------------------------------
    // constants used to tune the animations and gesture interactions
    //------------------------------------------------------------------------
    private LinkedList<AngleSample> samples = new LinkedList<AngleSample>();
    /**
     * Only samples newer than this many milliseconds are kept, so velocity measures just the last
     * moment of the drag.
     */
    private final long sampleWindowMs = 50;
    /**
     * Degrees of change across the sample window above which a release starts a fling instead of a
     * snap.
     */
    private final float flingThreshold = 13;
    private final float labelRatio = 6.3f;

    private Scroller scroller;
    private RectF bounds = new RectF();
    private int startColor, endColor, activeColor, disabledColor, labelColor;
    /**
     * Lowest value revolution may take while dragging or flinging, matching the before-start
     * state.
     */
    private int minRevolution = -1;

    /**
     * Constructor.
     */
    public DialWheel()
    {
        knobPaint = new Paint();
        knobPaint.setAntiAlias( true );

        arcPaint = new Paint();
        arcPaint.setAntiAlias( true );
        arcPaint.setStyle( Paint.Style.STROKE );

        ringPaint = new Paint();
        ringPaint.setAntiAlias( true );
        ringPaint.setStyle( Paint.Style.STROKE );

        labelPaint = new Paint();
        labelPaint.setAntiAlias( true );

        active = true;
    }


    private void fling( float velocity )
    {
        // A friction of 1.8 times the platform default makes the fling decelerate and stop sooner.
        this.scroller.setFriction( ViewConfiguration.getScrollFriction() * 1.8f );

        // Velocity is scaled by 200 into scroller pixels, and the near-integer-range bounds keep
        // the scroller from stopping it early; each frame divides the scroller's distance by 10 to
        // get degrees, so an offset of 900 becomes 90 degrees of rotation.
        scroller.fling( 0, 0, Math.round( 200.0f * velocity ), 0, -2147483647, 2147483647, 0, 0 );

        // Captured once so every frame adds the scroller's distance to the angle the fling started
        // from, not to the moving angle.
        final float startAngle = this.angle;
        scroller.computeScrollOffset();
        // Copied into a final local so a touch made during the fling cannot change the direction
        // that this animation applies.
        final boolean forward = flingForward;

        // The animated value itself is never read: the animator only serves as a frame clock whose
        // duration matches the scroller's.
        final ValueAnimator flingAnimator = ValueAnimator.ofFloat( 0, (float) 50 * (float) 10 );
        flingAnimator.setDuration( this.scroller.getDuration() );
        flingAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                if ( scroller.isFinished() )
                {
                    // Cancelling also fires onAnimationEnd, so a fling that runs out still ends
                    // with a snap to a spoke.
                    flingAnimator.cancel();
                }

                scroller.computeScrollOffset();
                scrollDelta = scroller.getCurrX() / 10.0f;

                if ( forward )
                {
                    final float newVal = startAngle + scrollDelta;
                    // Hitting the upper limit plus overscroll stops the fling at once; the snap
                    // that follows pulls the angle back to maxSweep.
                    if ( newVal >= overscroll + maxSweep )
                    {
                        angle = overscroll + maxSweep;
                        scroller.forceFinished( true );
                        flingAnimator.cancel();

                        // stopped past the upper end: sit on the last revolution
                        revolution = revolutionCount - 1;

                        // A lap angle of 1 marks the knob as just past the top, so the next drag
                        // does not read a wrap and move the lap past the last one.
                        DialWheel.this.lastAngle = 1;
                    }
                    else
                    {
                        angle = newVal;
                        updateRevolution();
                    }
                }
                else
                {
                    final float newVal = startAngle - scrollDelta;
                    if ( newVal <= minAngle - overscroll )
                    {
                        angle = minAngle - overscroll;
                        scroller.forceFinished( true );
                        flingAnimator.cancel();

                        // stopped past the lower end: back before the first revolution
                        revolution = minRevolution;

                        // A lap angle of 359 marks the knob as just before the top, so a forward
                        // drag from here reads as crossing into lap 0.
                        DialWheel.this.lastAngle = 359;
                    }
                    else
                    {
                        angle = newVal;
                        updateRevolution();
                    }
                }

                animating = true;
                view.invalidate();
            }
        } );

        flingAnimator.addListener( new Animator.AnimatorListener()
        {
            public void onAnimationStart( Animator animation )
            {
            }

            public void onAnimationRepeat( Animator animation )
            {
            }

            public void onAnimationCancel( Animator animation )
            {
            }

            public void onAnimationEnd( Animator animation )
            {
                snapToSegment();
            }
        } );

        flingAnimator.start();
    }

    private void updateRevolution()
    {
        // Integer division after rounding gives the lap, e.g. 725.4 rounds to 725 and 725 / 360
        // gives lap 2.
        this.revolution = Math.round( this.angle ) / 360;

        // Exactly 0 is treated as not yet started, so draw shows only the empty guide ring.
        if ( this.angle == minAngle )
        {
            this.revolution = -1;
        }
    }

    /**
     * Animates angle back to an end of the range over 75 ms, then runs setAngle so revolution and
     * lastAngle match the final value.
     */
    private void animateAngle( float start, float end )
    {
        if ( this.settleAnimator != null && this.settleAnimator.isRunning() )
        {
            // Cancelling an unfinished settle first stops two animators from writing angle on the
            // same frame.
            this.settleAnimator.cancel();
        }

        settleAnimator = ValueAnimator.ofFloat( start, end );
        this.settleAnimator.setDuration( 75 );
        this.settleAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                final float currentValue = (float) animation.getAnimatedValue();
                angle = currentValue;
                view.invalidate();
            }
        } );

        this.settleAnimator.start();
        this.settleAnimator.addListener( new Animator.AnimatorListener()
        {
            public void onAnimationStart( Animator animation )
            {
            }

            public void onAnimationRepeat( Animator animation )
            {
            }

            public void onAnimationCancel( Animator animation )
            {
            }

            public void onAnimationEnd( Animator animation )
            {
                animating = false;
                setAngle( angle );
            }
        } );
    }

    //------------------------------------------------------------------------------------
    // nudge the controller to the nearest spoke once it's released and not animating
    //------------------------------------------------------------------------------------
    private void snapToSegment()
    {
        //---------------------------------------------------------------------------
        //  Handle endpoints first: an angle outside the allowed range is moved back
        //  to the nearest end instead of being snapped to a spoke.
        //---------------------------------------------------------------------------
        if ( this.angle < minAngle )
        {
            // Angles outside the range go back to the nearest end linearly, without the overshoot
            // used for spokes.
            animateAngle( this.angle, minAngle );
        }
        else if ( this.angle > maxSweep )
        {
            animateAngle( this.angle, maxSweep );
        }
        else
        {
            // With no segments there are no spokes, so an angle inside the range stays where it
            // was released.
            if ( this.segments != 0 )
            {
                if ( this.snapAnimator != null && this.snapAnimator.isRunning() )
                {
                    this.snapAnimator.cancel();
                }

                final float spacing = (float) 360.0 / (float) this.segments;
                // Rounds to the nearest multiple of the spacing: with 60 segments the spacing is 6
                // degrees, so an angle of 100 gives 100 / 6 = 16.67, which rounds to 17, for a
                // destination of 102.
                final float destinationAngle = spacing * (float) Math.round( this.angle / spacing );

                this.snapAnimator = ValueAnimator.ofFloat( angle, destinationAngle );
                this.snapAnimator.setDuration( 125 );
                // The overshoot interpolator makes the knob pass the spoke slightly and settle
                // back onto it.
                this.snapAnimator.setInterpolator( new OvershootInterpolator() );
                this.snapAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate( ValueAnimator animation )
                    {
                        angle = (float) animation.getAnimatedValue();
                        view.invalidate();
                    }
                } );

                this.snapAnimator.start();
                this.snapAnimator.addListener( new Animator.AnimatorListener()
                {
                    public void onAnimationStart( Animator animation )
                    {
                    }

                    public void onAnimationRepeat( Animator animation )
                    {
                    }

                    public void onAnimationCancel( Animator animation )
                    {
                    }

                    public void onAnimationEnd( Animator animation )
                    {
                        animating = false;

                        // Recomputes the lap angle from the snapped angle so the next drag
                        // compares against the knob's real spot.
                        lastAngle = angle - ( revolution * 360 );
                        if ( !active )
                        {
                            // An inactive dial always ends in the before-start state, whatever
                            // angle the snap left behind.
                            lastAngle = 359;
                            revolution = -1;
                        }
                    }
                } );
            }
        }
    }

    /**
     * Requires setup to have run, because ringRect, label and the paints' colors and widths come
     * from it.
     */
    public void draw( Canvas canvas )
    {
        this.updateKnobPosition();
        // A full press (progress 100) thickens both strokes by 0.7 density units.
        this.arcPaint.setStrokeWidth( this.strokeWidth + ( this.pressProgress * 0.007f * density ) );
        this.ringPaint.setStrokeWidth( this.strokeWidth + ( this.pressProgress * 0.007f * density ) );

        if ( active )
        {
            this.ringPaint.setColor( this.activeColor );
            this.labelPaint.setColor( this.labelColor );

            // The knob and arc color moves from the start color to the end color as pressProgress
            // goes from 0 to 100.
            final int knobColor = CommonUtils.blendColors( this.startColor, this.endColor, this.pressProgress / (float) 100 );
            this.arcPaint.setColor( knobColor );
            this.knobPaint.setColor( knobColor );
        }
        else
        {
            this.ringPaint.setColor( this.disabledColor );
            this.arcPaint.setColor( this.disabledColor );
            this.knobPaint.setColor( this.disabledColor );
            this.labelPaint.setColor( 0xffffffff );  // white
        }

        // Before the first lap only the guide ring is drawn; in any later lap the whole circle is
        // drawn in the arc color and no partial arc is added.
        if ( this.revolution < 0 )
        {
            canvas.drawCircle( this.ringRect.centerX(), this.ringRect.centerY(), this.ringRect.width() / (float) 2, this.ringPaint );
        }
        else if ( this.revolution > 0 )
        {
            canvas.drawCircle( this.ringRect.centerX(), this.ringRect.centerY(), this.ringRect.width() / (float) 2, this.arcPaint );
        }
        else
        {
            canvas.drawCircle( this.ringRect.centerX(), this.ringRect.centerY(), this.ringRect.width() / (float) 2, this.ringPaint );

            if ( this.angle > 0 )
            {
                // In lap 0 the arc starts at 270 degrees, the top of the circle in canvas terms,
                // and sweeps clockwise by the current angle.
                canvas.drawArc( this.ringRect, 270, this.angle, false, this.arcPaint );
            }
        }

        // A full press grows the knob by 1.2 density units.
        canvas.drawCircle( this.knobX, this.knobY, this.knobRadius + this.pressProgress * 0.012f * density, this.knobPaint );

        float textWidth = this.labelPaint.measureText( this.label );
        float x = this.knobX - textWidth / 2;
        // The label is centered on the knob horizontally, and half its measured width is used as
        // the downward offset of its baseline.
        canvas.drawText( this.label, x, this.knobY + textWidth / 2, this.labelPaint );
    }

    /**
     * Square around the knob, refreshed on each draw; the host uses it to decide whether a
     * touch-down lands on the knob.
     */
    public RectF getBounds()
    {
        return this.bounds;
    }

    private void updateKnobPosition()
    {
        // Subtracting 90 moves angle 0 to the top of the circle, and 0.017453292 converts degrees
        // to radians; at angle 90 the cosine is 1, so the knob sits at the right edge, one radius
        // from the center.
        this.knobX = this.radius * (float) Math.cos( ( this.angle - 90 ) * 0.017453292f ) + this.centerX;
        // centerX is used for both axes because the dial is laid out in a square of side size with
        // its center at (centerX, centerX).
        this.knobY = (float) Math.sin( 0.017453292f * ( this.angle - 90 ) ) * this.radius + this.centerX;

        bounds.set( this.knobX - this.knobRadius,
                    this.knobY - this.knobRadius,
                    this.knobX + this.knobRadius,
                    this.knobY + this.knobRadius);
    }


    //----------------------------------------------------------------------------------------
    // our main entry and exit point for handling any touches coming from the TimePickerView
    //----------------------------------------------------------------------------------------
    public boolean handleTouch( MotionEvent event )
    {
        // ACTION_CANCEL and other actions are ignored here, so a cancelled gesture neither
        // releases nor snaps.
        switch ( event.getAction() & MotionEvent.ACTION_MASK )
        {
            case MotionEvent.ACTION_DOWN:
                press();
                break;

            case MotionEvent.ACTION_MOVE:
                trackMove( event );
                break;

            case MotionEvent.ACTION_UP:
                release();
                break;
        }

        // Always reports the event as consumed.
        return true;
    }

    //----------------------------------------------------------------------------------------
    // setup the spokes at the desired settings (number of spokes, size, etc.)
    //----------------------------------------------------------------------------------------
    public void setup( View view,
                       int size,
                       float radius,
                       float density,
                       float strokeWidth,
                       int segments,
                       int maxSweep,
                       String label,
                       int startColor,
                       int endColor,
                       int brandColor,
                       int labelColor,
                       int disabledColor,
                       Typeface typeface)
    {
        // The color arguments are reassigned: the caller's endColor starts the press blend,
        // brandColor ends it, and startColor becomes the guide-ring color.
        this.startColor = endColor;
        this.endColor = brandColor;
        this.activeColor = startColor;
        this.labelColor = labelColor;

        this.knobPaint.setColor( endColor );
        this.ringPaint.setColor( startColor );
        this.arcPaint.setColor( endColor );

        this.labelPaint.setColor( labelColor );
        this.labelPaint.setTextSize( labelRatio * density );
        this.labelPaint.setTypeface( typeface );

        this.view = view;
        // The stroke width and knob radius are in density units, while radius is taken as given in
        // pixels.
        this.strokeWidth = strokeWidth * density;
        this.centerX = size / 2.0f;
        this.radius = radius;
        this.knobRadius = 5.5f * density;
        this.density = density;
        this.segments = segments;
        // Six degrees per minute, so 720 minutes gives 4320 degrees, i.e. 12 full laps.
        this.maxSweep = maxSweep * 6;
        this.disabledColor = disabledColor;

        //---------------------------------------------
        // determine the number of times this track
        // will rotate to make the flagging easier
        //---------------------------------------------
        this.revolutionCount = ( maxSweep/60 ) + 1;

        this.ringRect = new RectF( this.centerX - this.radius,
                                   this.centerX - this.radius,
                                   this.centerX + this.radius,
                                   this.centerX + this.radius );

        // A new Scroller is built on each setup, so a fling already running keeps the scroller it
        // captured.
        this.scroller = new Scroller( view.getContext() );
        this.label = label;
    }


    /**
     * Sets the angle and then recomputes revolution and lastAngle so a later drag or snap
     * continues from this position.
     */
    public void setAngle( float angle )
    {
        this.angle = angle;
        updateRevolution();

        // at either end, pin the revolution and the last touch angle
        if ( this.angle <= 0 )
        {
            this.revolution = -1;
            // Pinned just before the top so that, from the start position, a forward drag across
            // the top counts as entering lap 0.
            this.lastAngle = 360 - 1;
        }
        else if ( this.angle >= maxSweep )
        {
            this.revolution = this.revolutionCount - 1;
            this.lastAngle = 1;
        }
        else
        {
            // The lap angle is the total angle minus the completed laps, e.g. 400 in lap 1 gives
            // 40.
            this.lastAngle = this.angle - ( this.revolution * 360 );
        }
    }

    public float getAngle()
    {
        return this.angle;
    }

    public void press()
    {
        // Setting animating here makes the host resync its value from the angle on every frame
        // while the finger is down.
        this.touching = this.animating = true;

        this.cancelAnimations();
        this.startPressAnimation();
    }

    public void cancelAnimations()
    {
        // Force-finishing the scroller lets a running fling animator see that it is finished on
        // its next frame and cancel itself, which leads to a snap.
        if ( this.scroller != null && !this.scroller.isFinished() )
        {
            this.scroller.forceFinished( true );
        }

        if ( this.settleAnimator != null && this.settleAnimator.isRunning() )
        {
            this.settleAnimator.cancel();
        }

        if ( this.snapAnimator != null && this.snapAnimator.isRunning() )
        {
            this.snapAnimator.cancel();
        }
    }


    private void startPressAnimation()
    {
        // Starts from 0 unless a press or release animation is still running, in which case it
        // continues from the current progress so the knob does not jump.
        int original = 0;

        if(this.pressAnimator != null && this.pressAnimator.isRunning())
        {
            this.pressAnimator.cancel();
            original = this.pressProgress;
        }

        this.pressAnimator = ValueAnimator.ofInt( original, 100 );
        this.pressAnimator.setDuration( 75 );
        this.pressAnimator.setInterpolator( new LinearInterpolator() );
        this.pressAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                pressProgress = (Integer) animation.getAnimatedValue();
                view.invalidate();
            }
        } );

        this.pressAnimator.start();
        // Recorded so that a release during this animation can shrink back over the time spent
        // growing.
        this.pressStartTime = System.currentTimeMillis();
    }


    private void startReleaseAnimation()
    {
        long duration = 75;

        if ( this.pressAnimator != null && this.pressAnimator.isRunning() )
        {
            this.pressAnimator.cancel();
            // Letting go before the press finished reverses over the elapsed time, e.g. a 30 ms
            // tap shrinks over 30 ms instead of 75.
            duration = System.currentTimeMillis() - pressStartTime;
        }

        this.pressAnimator = ValueAnimator.ofInt( this.pressProgress, 0 );
        this.pressAnimator.setDuration( duration );
        this.pressAnimator.setInterpolator( new LinearInterpolator() );
        this.pressAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                pressProgress = (Integer) animation.getAnimatedValue();
                view.invalidate();
            }
        } );

        this.pressAnimator.start();
    }


    /**
     * Handle a full press of the control wheel that is then fully released as well
     */
    public void release()
    {
        this.touching = false;
        // Resyncs the lap angle from the final drag angle, which may have been dampened, before
        // fling or snap reads it.
        this.lastAngle = this.angle - ( this.revolution * 360 );
        final float vel = this.currentVelocity();

        if ( vel > this.flingThreshold )
        {
            fling( vel );
        }
        else if ( this.scroller.isFinished() )
        {
            this.snapToSegment();
        }

        // Cleared so the next gesture's velocity is measured without samples left from this one.
        this.samples.clear();

        startReleaseAnimation();
    }


    public boolean isTouching()
    {
        return this.touching;
    }

    public boolean isAnimating()
    {
        return this.animating;
    }

    private float touchAngle( MotionEvent event )
    {
        // atan2 with screen coordinates gives the clockwise angle from the right, and 57.29578
        // converts radians to degrees; adding 90 puts 0 at the top, so a touch straight above the
        // center gives -90 + 90 = 0 and one straight left gives 180 + 90 = 270.
        float touchAngle = (float) ( 57.29578f * Math.atan2( event.getY() - this.centerX, event.getX() - this.centerX ) ) + 90;

        if(touchAngle < 0){
            // Touches in the upper-left quadrant come out between -90 and 0, and adding 360 puts
            // them in the 270 to 360 range.
            touchAngle += 360;
        }

        return touchAngle;
    }

    /**
     * Track the movement of gestures to rotate the wheel in either direction
     *
     * @param event
     */
    public void trackMove( MotionEvent event )
    {
        //-------------------------------------------------------------------------------
        // a jump of more than 270 degrees between touches means the touch crossed the
        // top of the dial, so the revolution count moves up or down by one
        //-------------------------------------------------------------------------------
        this.touchAngle = this.touchAngle( event );

        // Going from about 359 to about 0 means the finger crossed the top moving clockwise; the
        // lap count rises, capped at the last lap, and angle is left unchanged on this event.
        if ( ( this.touchAngle - this.lastAngle ) < -270 )
        {
            this.revolution++;
            if ( this.revolution > this.revolutionCount-1 )
            {
                this.revolution = this.revolutionCount-1;
            }

            this.flingForward = true;
        }
        else if ( ( this.touchAngle - this.lastAngle ) > 270 )
        {
            // Going from about 0 to about 359 means a counter-clockwise crossing; the lap count
            // falls, with minRevolution as its floor.
            this.revolution--;
            if ( this.revolution < this.minRevolution )
            {
                this.revolution = this.minRevolution;
            }

            this.flingForward = false;
        }
        else if ( ( this.touchAngle > this.lastAngle ) )
        {
            this.angle = this.touchAngle + this.revolution * 360;
            this.flingForward = true;
        }
        else
        {
            this.angle = this.touchAngle + this.revolution * 360;
            this.flingForward = false;
        }

        // A change of direction discards the samples, so the release velocity reflects only
        // movement in the current direction.
        if ( this.flingForward != this.lastForward )
        {
            this.samples.clear();
        }

        this.lastAngle = this.touchAngle;

        if ( this.angle < this.minAngle )
        {
            // Below the start the angle is dampened, so dragging 10 degrees past the start shows
            // only about 5.8 degrees, never reaching 15.
            this.angle = -dampen( this.angle );
        }
        else if ( this.angle > this.maxSweep && this.revolution == this.revolutionCount - 1  )
        {
            // Beyond the maximum on the last lap, the angle within that lap is dampened in the
            // same way and added back to the lap's start, so the knob resists going further.
            this.angle = dampen( -touchAngle ) + (this.revolution * 360 );
        }

        // Each sample's constructor first drops samples older than the window from the shared
        // list.
        this.samples.add( new AngleSample( this.angle, System.currentTimeMillis() ) );
        this.lastForward = this.flingForward;
    }

    /**
     * Maps an overshoot onto a curve that rises toward 15 degrees: with an input of -10, 0.95 * 10
     * / 15 + 1 gives 1.633, and 15 * (1 - 1 / 1.633) gives about 5.82.
     */
    private float dampen( float angle )
    {
        float maxDeflection = 15 ;
        double coefficient = 0.95;
        return (float) ( ( maxDeflection ) * ( 1.0 - ( 1.0 / ( ( ( coefficient * -angle ) / maxDeflection ) + 1.0 ) ) ) );
    }

    private float currentVelocity()
    {
        // One sample or none gives zero velocity, so a release without movement always snaps
        // rather than flings.
        if ( this.samples.size() < 2 )
        {
            return 0;
        }
        // Returns the degrees covered across the retained window rather than a per-second rate,
        // which is the unit flingThreshold is compared in.
        return Math.abs( this.samples.peekLast().angle - this.samples.peekFirst().angle );
    }

    class AngleSample
    {
        long time;
        float angle;

        public AngleSample( float angle, long time )
        {
            // Negative angles are clamped to 0, so movement inside the damped zone below the start
            // counts for less in the velocity.
            if ( angle < (float) 0 )
            {
                angle = (float) 0;
            }

            this.angle = angle;
            this.trimOldSamples();
            this.time = time;
        }

        private void trimOldSamples()
        {
            long ago = System.currentTimeMillis() - sampleWindowMs;

            int k = 0;
            // Samples are appended in time order, so removing from the head until one is recent
            // enough drops every stale sample.
            while ( samples.peek() != null && samples.peek().time < ago )
            {
                samples.poll();
                k++;
            }
        }
    }

    public void setActive( boolean active )
    {
        // Only the colors used by draw and the end state of a snap depend on this flag, while
        // touch handling here does not check it.
        this.active = active;
    }

}  // end class
