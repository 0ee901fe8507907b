/*
 * Plays one video on a full-screen SurfaceView and shows a rotating spinner dialog until playback
 * begins. Settings come from intent extras on first creation, or from the saved-instance Bundle
 * when the activity is recreated. onResume opens the MediaPlayer; openVideo, or surfaceCreated if
 * the surface arrives later, sets the data source and starts async preparation. Playback starts
 * only after both onPrepared and onVideoSizeChanged have fired, in either order, through the
 * shared prepared and videoSizeKnown flags. Outcomes go to the setActivityResult hook; completion
 * and the back button finish the activity.
 */
package com.obdaren.mopar.ownersapp.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Time;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.MediaController;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity is its own listener for every MediaPlayer callback and its own MediaController
 * control, so one instance receives all player events and serves every controller request.
 */
public class MediaPlayerActivity extends BaseActivity implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback,
        MediaController.MediaPlayerControl{

    /**
     * Handles the delayed timeout message. It holds the activity weakly, so a pending message does
     * not keep a destroyed activity reachable. It reports RESULT_OK but does not finish the
     * activity.
     */
    private static class WeakActivityHandler extends Handler {

        WeakReference<MediaPlayerActivity> activityRef;

        public WeakActivityHandler(MediaPlayerActivity activity) {
            activityRef = new WeakReference<MediaPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been collected when the delayed message arrives; the
            // message is then dropped.
            MediaPlayerActivity activity = activityRef.get();
            if (activity != null){
                activity.setActivityResult(Activity.RESULT_OK, null);
            }
        }
    }

    /**
     * This flag and prepared gate startPlayback: whichever callback sets the second one starts
     * playback. resetState clears both.
     */
    private boolean videoSizeKnown = false;
    private boolean prepared = false;
    /**
     * Used only to defer showing the controller until after onPrepared returns.
     */
    private Handler handler = new Handler();
    private int videoHeight;
    private int videoWidth;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Static, so every instance in the process shares it and it survives activity recreation.
     * onSaveInstanceState falls back to it when the player reports no position.
     */
    private static int savedStartPosition;
    private Dialog spinnerDialog;
    private ValueAnimator spinnerAnimator;
    private MediaController mediaController;
    /**
     * Makes the timeout message go out at most once per activity instance. resetState leaves it
     * alone, so reopening the player does not schedule a second timeout.
     */
    private boolean timeoutScheduled;

    private MoparApp app;
    
    private boolean autoPause;            /* True if playback is paused when the activity pauses */
    private Uri videoUri;                 /* Video playback URI                 */
    /**
     * Milliseconds. -1 is the default; startPlayback schedules a timeout only when the value is
     * positive.
     */
    private long timeout;                 /* Video playback timeout             */
    private boolean loop;                 /* Replay video (loop)                */
    private boolean screenOnWhilePlaying; /* Keep screen on while playback      */
    /**
     * Written when playback pauses or from saved state; startPlayback seeks here when it is above
     * 0.
     */
    private int seekPosition;             /* When pause/resume, pick up here    */
    private String dataTitle;             /* Video title                        */

    /**
     * These defaults apply to any extra the launching intent does not supply.
     */
    public MediaPlayerActivity() {
        setVideoUri(null);
        setAutoPause(false);
        setTimeout(-1);
        setLoop(false);
        setScreenOnWhilePlaying(true);

        videoSizeKnown = false;
        videoHeight = videoWidth = 0;
        prepared = false;
        mediaPlayer = null;
        surfaceView = null;
        setSeekPosition(0);
        timeoutScheduled = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MoparApp)getApplication();

        setContentView(R.layout.video_player);

        Intent intent = getIntent();
        // Saved state takes precedence, so on recreation the intent extras are not read again and
        // onIntentReceived is not called.
        if (savedInstanceState != null){
            onRestoreInstanceState(savedInstanceState);
        }
        else if (intent != null) {
            // Runs before the standard extras are read, so a subclass that sets any of these
            // fields here has them overwritten below.
            onIntentReceived(intent);
            setVideoUri((Uri) intent.getParcelableExtra("uri"));
            setDataTitle(intent.getStringExtra("datitle"));
            setTimeout(intent.getLongExtra("timeout", -1));
            setAutoPause(intent.getBooleanExtra("auto_pause", false));
            setLoop(intent.getBooleanExtra("loop", false));
            setScreenOnWhilePlaying(intent.getBooleanExtra("screen_on_while_playing", true));
        }
        timeoutScheduled = false;

        // The spinner stays up until startPlayback dismisses it; the player itself is opened
        // later, in onResume.
        setupSurface();
        showSpinner(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        restoreSavedState(savedInstanceState);

        // The key is present only when onSaveInstanceState had a non-null URI.
        setVideoUri(savedInstanceState.containsKey("uri") ? Uri.parse(savedInstanceState.getString("uri")) : null);
        setTimeout(savedInstanceState.getLong("timeout"));
        setAutoPause(savedInstanceState.getBoolean("auto_pause"));
        setLoop(savedInstanceState.getBoolean("loop"));
        setScreenOnWhilePlaying(savedInstanceState.getBoolean("screen_on_while_playing"));
        // A missing key gives 0, which startPlayback treats as no seek.
        setSeekPosition(savedInstanceState.getInt("start", 0));

        videoWidth = savedInstanceState.getInt("video_width");
        videoHeight = savedInstanceState.getInt("video_height");
        // A missing size key reads as 0, which leaves the size unknown. onVideoSizeChanged then
        // records the size the player reports.
        videoSizeKnown = (videoWidth > 0) && (videoHeight > 0);
    }

    @Override
    protected void onResume(){
        super.onResume();

        PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
        // A player is opened only while the screen is on and none exists yet. After an auto-pause
        // onStop has released the player, this reopens it, and startPlayback seeks back to
        // seekPosition.
        boolean isScreenOn = pm.isScreenOn();

        if (isScreenOn && mediaPlayer == null)
        {
            try {
                openVideo();
            } catch(Exception e) {
                // Failures are reported with RESULT_FIRST_USER and the activity stays open, still
                // showing the spinner.
                reportException(e);
            }
        }
        CommonUtils.applyLanguageChange(this);
    }

    private void showSpinner(Context context) {

        // Skips the dialog for an activity that is finishing, because showing a dialog on such a
        // window can throw.
        if (context != null && (!(context instanceof Activity) || !((Activity)context).isFinishing())) {
            spinnerDialog = new Dialog(context, R.style.mopar_dialog_p2_theme);
            spinnerDialog.setContentView(R.layout.spinner);
            spinnerDialog.setCanceledOnTouchOutside(false);
            spinnerDialog.setCancelable(false);
        
            final View spinnerView = spinnerDialog.findViewById(R.id.spinner);
            // The value runs from 0 to 12 once per second and is multiplied by 30, so the spinner
            // turns in 30-degree steps. For example, value 3 gives 90 degrees, and 12 gives 360,
            // which looks the same as 0.
            spinnerAnimator = ValueAnimator.ofInt(0, 12);
            spinnerAnimator.setInterpolator(new LinearInterpolator());
            spinnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            spinnerAnimator.setRepeatMode(ValueAnimator.RESTART);
            spinnerAnimator.setDuration(1000);
            spinnerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    spinnerView.setRotation(value * 30);
                }
            });
            spinnerAnimator.start();
            spinnerDialog.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        
        if (getVideoUri() != null){
            outState.putString("uri", getVideoUri().toString());
        }

        outState.putBoolean("loop", isLoop());
        outState.putBoolean("auto_pause", isAutoPause());
        outState.putLong("timeout", getTimeout());
        outState.putBoolean("screen_on_while_playing", isScreenOnWhilePlaying());
        // The position is chosen in priority order: the live player position, then the static
        // fallback, which is cleared once used, then 0. For example, at 5000 ms "start" and the
        // static are both set to 5000. If the next instance is saved before a player reports a
        // position, it saves 5000 and resets the static to 0.
        if ( getPlaybackPosition() != 0) {
            outState.putInt("start", getPlaybackPosition());
            setSavedStartPosition(getPlaybackPosition());
        }
        else if ( getSavedStartPosition() != 0) {
            outState.putInt("start", getSavedStartPosition());
            setSavedStartPosition(0);
        }
        else {
            outState.putInt("start", getPlaybackPosition());
        }
    }
    
	@Override
    protected void onPause()
    {
		super.onPause();
        
        // Without autoPause, playback keeps running while the activity is paused.
        if (isAutoPause())
        {
            // Stores the current position in seekPosition so a reopened player can resume from it.
            pausePlayback();
        }
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	if (isAutoPause())
        {
            // Release sets mediaPlayer to null, so the next onResume builds a fresh player.
            releasePlayer();
        }
    }
	
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	if (spinnerAnimator != null) {
    	    spinnerAnimator.cancel();
    	}
    	if (spinnerDialog != null && spinnerDialog.isShowing()) {
    	    spinnerDialog.dismiss();
    	}
    	// Runs whatever autoPause is, so the player never outlives the activity.
    	releasePlayer();
    }

    protected void onIntentReceived(Intent intent){
        // Subclasses can override this to pick up additional data from the intent
    }

    private void setupSurface() {
        surfaceView = (SurfaceView)findViewById(R.id.surface);
        SurfaceHolder sh = surfaceView.getHolder();
        sh.addCallback(this);

        // Push buffers are needed for video surfaces before API 11; later versions set the type
        // themselves.
        if (Build.VERSION.SDK_INT < 11){
            sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    // Media player callbacks

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i){
        // Once buffering reports 100 percent the listener is removed, so later updates are not
        // delivered.
        if (i >= 100) {
            this.mediaPlayer.setOnBufferingUpdateListener(null);
        }
    }

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The exit path after normal completion: the player is released before the result is
		// reported and the activity finishes.
		app.subscribePushChannel("User_Video_Completed");
	    releasePlayer();
        setActivityResult(Activity.RESULT_OK, null);
        finish();
	}
    
    /**
     * seekPosition and timeoutScheduled are left untouched, so a reopened player resumes where it
     * stopped and is not given a new timeout.
     */
    private void resetState(){
        videoWidth = videoHeight = 0;
        prepared = videoSizeKnown = false;
    }
    
    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Only the first size report is used until resetState. A 0 width or height still marks the
        // size known but skips scaling, so playback can still start.
        if (! videoSizeKnown) {
            videoSizeKnown = true;
            this.videoWidth = width;
            this.videoHeight = height;
            if ( videoWidth > 0 && videoHeight > 0 ) {
                scaleVideoToDisplay();
            }
            // Starts here only if onPrepared already ran; otherwise onPrepared starts playback.
            if ( prepared ) {
                startPlayback();
            }
        }
    }

    @SuppressLint("NewApi")
    private void scaleVideoToDisplay() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(point);
        }
        else {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }

        // Fits the video inside the display and keeps its aspect ratio. For example, a 1280x720
        // video (ratio 1.778) on a 1080x1920 display (ratio 0.5625) takes the else branch: width
        // 1080, height (int)(1080 / 1.778) = 607.
        double videoRatio = (double) videoWidth / videoHeight;
        double displayRatio = (double) point.x / point.y;
        if (displayRatio > videoRatio) {
            videoHeight = point.y;
            videoWidth = (int) (point.y * videoRatio);
        }
        else {
            videoWidth = point.x;
            videoHeight = (int) (point.x / videoRatio);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // If the size is not known yet, onVideoSizeChanged will start playback.
        if(videoSizeKnown){
            startPlayback();
        }

        // mediaController is created in openVideo, which always runs before prepareAsync, so it is
        // set by the time this runs.
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(findViewById(R.id.surface));
        // Deferred to a later turn of the handler and skipped if the activity is finishing by
        // then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()) {
                    mediaController.setEnabled(true);
                    mediaController.show();
                }
          }
        });
    }

    private void startPlayback()
    {        
        // The spinner is dismissed on the first start, as soon as both prerequisites are met.
        if (spinnerAnimator != null && spinnerAnimator.isRunning()) {
            spinnerAnimator.cancel();
        }
        if (spinnerDialog != null && spinnerDialog.isShowing()) {
            spinnerDialog.dismiss();
        }
        SurfaceHolder holder = surfaceView.getHolder();
        if (videoWidth > 0 && videoHeight > 0)
        {
            // Uses the display-fitted size from scaleVideoToDisplay; an unknown (0) size leaves
            // the surface at its layout size.
            holder.setFixedSize(videoWidth, videoHeight);
        }

        if ( seekPosition > 0 ) {
            mediaPlayer.seekTo(seekPosition);
        }

        // The delay counts from the resume point. For example, a timeout of 30000 with
        // seekPosition 10000 sends the message after 20000 ms. Handler treats a negative delay as
        // 0.
        if (!timeoutScheduled && getTimeout() > 0) {
            long millis = getTimeout() - seekPosition;
            Time timeToExit = new Time();
            timeToExit.setToNow();
            timeToExit.second += millis / 1000L;
            timeToExit.normalize(false);
            new WeakActivityHandler(this).sendEmptyMessageDelayed(0, millis);
            timeoutScheduled = true;
        }
        mediaPlayer.start();
    }
    
    //        Surface View callbacks
	
    @Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {}

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
    	// Kept so openVideo can attach the display when the player is created after the surface.
    	this.surfaceHolder = surfaceHolder;
        
        // If openVideo ran before the surface existed, it skipped the data source, so setup is
        // finished here. If the player is already prepared, as when the surface is recreated, only
        // the display is reattached.
        if ( mediaPlayer != null )
        {
        	try {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(isScreenOnWhilePlaying());
                mediaPlayer.setOnCompletionListener(this);

                if ( !prepared ) {
                    setDataSourceFromUri();
                    mediaPlayer.prepareAsync();
                }
            }
        	catch (IllegalStateException e) {
        		// Each failure is reported through reportException and not rethrown, so the
        		// activity stays open.
        		reportException(e);
            }
            catch (IllegalArgumentException e){
            	reportException(e);
            }
            catch(SecurityException e){
            	reportException(e);
            }
            catch(IOException e){
            	reportException(e);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {    	
        this.surfaceHolder = null;
        if ( mediaPlayer != null){
            // Detaches the player from the surface that is being destroyed. surfaceCreated
            // attaches the new one.
            mediaPlayer.setDisplay(null);
        }
    }

    private void setDataSourceFromUri() throws IOException {
        String scheme = videoUri.getScheme();
        // File URIs are opened as a stream and passed by descriptor. Other schemes go through
        // setDataSource(Context, Uri), which resolves content and network URIs.
        if ( scheme != null && scheme.equalsIgnoreCase("file") ) {
            FileInputStream fileInputStream = new FileInputStream(videoUri.getPath());
            mediaPlayer.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
        }
        else {
            mediaPlayer.setDataSource(this, videoUri);
        }
    }

    //        Media Player
    
    private void openVideo() throws IOException {
        // Sizes and flags are cleared first so both preparation callbacks are awaited again. A new
        // MediaController is made on every open.
        resetState();

        if (videoUri != null) {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            else {
                mediaPlayer = new MediaPlayer();
            }

            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setLooping(isLoop());
		    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaController = new MediaController(this);

            // With no surface yet, the data source and prepareAsync are left to surfaceCreated.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(isScreenOnWhilePlaying());
                mediaPlayer.setOnCompletionListener(this);

                setDataSourceFromUri();
                mediaPlayer.prepareAsync();
            }
        }
        else {
            // No player is created for a null URI; the error goes to the result hook.
            reportError("No video source defined");
        }
    }

    private void reportException(Exception exception){
        Intent result = new Intent();
        // RESULT_FIRST_USER marks failure. The exception travels as a Serializable extra, and
        // reportError uses the same code with a text cause.
        result.putExtra("exception", exception);
        setActivityResult(RESULT_FIRST_USER, result);
    }

    private void reportError(String cause){
        Intent result = new Intent();
        result.putExtra("cause", cause);
        setActivityResult(RESULT_FIRST_USER, result);
    }

    private void pausePlayback()
    {
    	// The position is recorded only when the player was actually playing; a stopped or idle
    	// player changes nothing.
    	if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
    		mediaPlayer.pause();
            setSeekPosition(mediaPlayer.getCurrentPosition());
        }
    	else if (mediaPlayer != null && !mediaPlayer.isPlaying())
    	{
    	}
    }

    @Override
    public void onBackPressed() {
      // Unlike completion, this path reports no result before finishing; onDestroy releases the
      // player.
      app.subscribePushChannel("User_Video_Exited");
      finish();
    }
    
    private void releasePlayer(){
        if (mediaController != null) {
            mediaController.hide();
        }
        // Runs before release because stop requires a live player; it also saves the position
        // through pausePlayback.
        stopPlayback();
        if (mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clears the flags so a later openVideo waits for fresh preparation callbacks.
        resetState();
    }
    
    private void stopPlayback()
    {    	
    	if (mediaPlayer != null && mediaPlayer.isPlaying())
    	{
    		// Pausing first records the current position in seekPosition before the stop.
    		pausePlayback();
    		mediaPlayer.stop();
    	}
    }

    //        Video info / behavior

    public boolean isAutoPause() {
        return autoPause;
    }

    public void setAutoPause(boolean autoPause) {
        this.autoPause = autoPause;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public int getPlaybackPosition(){
        // Returns 0 when there is no player, which onSaveInstanceState reads as no live position.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    public void setSavedStartPosition(int savedStartPosition) {
        // Static write: it affects every instance of this class in the process.
        MediaPlayerActivity.savedStartPosition = savedStartPosition;
    }

    public int getSavedStartPosition() {
        return savedStartPosition;
    }

    public boolean isScreenOnWhilePlaying() {
        return screenOnWhilePlaying;
    }

    public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying) {
        this.screenOnWhilePlaying = screenOnWhilePlaying;
    }

    // Activity plumbing

    public void setActivityResult(int result, Intent data){
        // Subclasses can override this to handle the playback result
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		reportError(String.format("Media player error: what=%d, extra=%d", what, extra));
		return true ;
	}	
	
	/**
	 * Runs from onRestoreInstanceState before the base fields are read back.
	 */
	private void restoreSavedState(Bundle savedInstanceState){
        // Hook for restoring additional state; does nothing here
    }

    public void setDataTitle(String dataTitle) {
        this.dataTitle = dataTitle;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Always 0, so the controller shows no buffered progress.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        // Unlike pausePlayback, a pause from the controller does not update seekPosition.
        if(mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(int i) {
        if(mediaPlayer != null) {
            mediaPlayer.seekTo(i);
        }
    }

    @Override
    public void start() {
        if(mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Any touch reshows the controller. Returning false leaves the event unconsumed.
        if (mediaController != null){
            mediaController.show();
        }
        return false;
    }
}
