/*
 * Runs the app as one landscape Android activity whose screen is the system view of a MainView,
 * redrawn by a RefreshTask that a Timer fires every 10 ms on a background thread. Each tick raises
 * the loading progress through the session until it reaches 100. After that it plays the opening
 * animation, animates the menu, IME and message views, services terminal connections with
 * keep-alives and automatic login, and sets the system view's draw and touch flags for the current
 * window. onCreate sets the shared fields before the timer starts, and shutdown cancels the timer
 * before ending the activity and the process.
 */
package tw.wellania.bbsclientfree.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.wellania.bbsclientfree.view.opening.OpeningView;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.browse.ImeView;
import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;
import tw.wellania.bbsclientfree.view.main.system.message.SystemMessage;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;
import tw.wellania.bbsclientfree.view.main.system.window.image.ImageWindow;

public class Engine extends Activity {
    /**
     * Prefix of the error text that RefreshTask hands to the system view when a tick throws.
     */
    private String logTag = "[Engine]";
    private MainView host;
    /**
     * Set to 0 in onCreate; advanceProgress and the whole post-loading update only act while it is
     * 0.
     */
    private int state;
    /**
     * Window data taken from host in onCreate; every tick reaches the system view and the loading
     * progress through it.
     */
    private MainView.WindowData session;
    /**
     * RefreshTask treats values below 100 as loading and exactly 100 as loaded, so a value above
     * 100 would run neither phase.
     */
    private int progress;
    /**
     * Checked on every tick; while true, both phases are skipped but the view is still asked to
     * redraw.
     */
    private boolean paused;
    private Timer timer;
    private int timerPeriod;

    public MainView.WindowData getSession() {
        return session;
    }

    public int getLoadingProgress() {
        return this.progress;
    }

    public int getTimerPeriod() {
        return this.timerPeriod;
    }

    /**
     * Cancelling and purging the timer first stops further ticks from touching views of a
     * finishing activity. On API 21 and later finishAndRemoveTask also drops the task from the
     * recent-apps list, and System.exit then ends the whole process.
     */
    public void shutdown() {
        timer.cancel();
        timer.purge();
        
        if (Build.VERSION.SDK_INT >= 21) {
            finishAndRemoveTask();
        } else {
            finish();
        }

        System.exit(0);
    }

    /**
     * Asks the session for the next progress value only while loading is unfinished and state is
     * 0. An IOException from nextProgress propagates to RefreshTask, which shows it as an error.
     */
    public void advanceProgress()
            throws IOException {
        if ((this.progress != 100)&&(this.state == 0))
            setLoadingProgress(this.session.nextProgress());
    }

    public void setLoadingProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Only the value set before scheduleAtFixedRate in onCreate takes effect; later changes do not
     * alter the running timer.
     */
    public void setTimerPeriod(int timerPeriod) {
        this.timerPeriod = timerPeriod;
    }

    /**
     * Left empty so the default back handling, which would finish the activity, never runs; the
     * back key is routed through onKeyDown instead.
     */
    @Override
    public void onBackPressed(){
    }

    /**
     * The order matters: paused, state, progress and session must be set before the timer is
     * scheduled, because the first tick runs at once on the timer thread and reads them all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        paused=false;
        //timer period in milliseconds
        setTimerPeriod(10);
        state=0;
        setLoadingProgress(0);

        this.host = new MainView(this);
        this.session = this.host.getWindowData();
        //refresh the screen once every timer period, starting immediately
        timer = new Timer();
        // With a fixed-rate schedule, ticks that fall behind, for example during the opening's 20
        // ms sleeps, are run in quick succession to catch up.
        timer.scheduleAtFixedRate(new RefreshTask(), 0L, getTimerPeriod());

        // The content view is the same system view that RefreshTask redraws with postInvalidate.
        setContentView(this.session.getSystemView());
    }

    /** The Timer is cancelled here too when the system destroys the activity without shutdown. */
    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    /**
     * A back press is re-sent to the current system view as a new ACTION_DOWN event and is not
     * passed to super, while every other key takes the default path.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            View currentView = this.host.getWindowData().getSystemView();
            if (null != currentView) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                currentView.dispatchKeyEvent(keyEvent);
            }
            return false;
        }

        return super.onKeyDown(keycode, event);
    }

    /**
     * Only request code 1 is handled. The result is answered by faking a touch at the centre of a
     * button in the current image window: for example, a rect with left 100 and right 300 gives x
     * = (100+300)/2 = 200. A grant presses the download button and a refusal releases the back
     * button; other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResult){
        switch (requestCode){
            case 1:
                if (grantResult.length>0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    //press the download button
                    ImageWindow iw =this.host.getWindowData().getSystemView().getCurrentWindow().getWindowImage();
                    iw.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, (iw.getDownloadDstRect().left+iw.getDownloadDstRect().right)/2.0F,(iw.getDownloadDstRect().top+iw.getDownloadDstRect().bottom)/2.0F, 0 ));//ACTION_DOWN:0 in ImageWindow
                }
                else
                {
                    //back to previous page
                    ImageWindow iw =this.host.getWindowData().getSystemView().getCurrentWindow().getWindowImage();
                    iw.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (iw.getBackDstRect().left+iw.getBackDstRect().right)/2.0F,(iw.getBackDstRect().top+iw.getBackDstRect().bottom)/2.0F, 0 ));//ACTION_UP:1 in ImageWindow
                }
                break;
        }
    }

    /**
     * Runs on the Timer's own thread, so it redraws with postInvalidate rather than invalidate.
     * Every exception is caught, because an uncaught one would end the Timer thread and stop all
     * later ticks.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Loading phase: each tick advances the progress by one step from the session.
                if (!paused && (getLoadingProgress() < 100))
                {
                    advanceProgress();
                    session.getSystemView();
                }else if(!paused && (getLoadingProgress() == 100)){
                    // Views are fetched once per tick; tv is the current window and tvl holds
                    // every window.
                    OpeningView ov = session.getSystemView().getMainOpening();
                    SystemView sv = session.getSystemView();
                    SystemMenuView smv = sv.getSystemMenu();
                    ImeView im = sv.getSystemIME();
                    SystemMessage sm = sv.getSystemMessage();
                    TerminalView tv = sv.getCurrentWindow();
                    List<TerminalView> tvl = sv.getListWindow();

                    if(state == 0) {
                        // The opening advances one step per tick, and the 20 ms sleep blocks the
                        // timer thread meanwhile. When it stops running, one tick only deactivates
                        // it, and the main update starts on the next tick.
                        if ((null != ov) && (ov.isRunning())) {
                            ov.advance();
                            Thread.sleep(20L);
                        }else if(ov.isActive()){
                            ov.setActive(false);
                        }else {
                            if((null != smv) && (smv.getActive())){
                                smv.animateHorizontal();
                                smv.animateVertical();
                                smv.checkHighlight();
                            }
                            // Every connected window of type 1 and state 1 is serviced, not just
                            // the current one: pending bytes are processed, or else an idle
                            // counter grows.
                            if((null != tvl) && (tvl.size()>0)){
                                for(TerminalView vw : tvl)
                                {
                                    if((null != vw) && (vw.getType() == 1) && (vw.getState()==1)) {
                                        if(vw.isProcessing()){
                                            vw.processBytes();
                                        }else{
                                            vw.increaseIdleTime();
                                            // Once the idle count reaches 15000, the two bytes 255
                                            // and 255-14 = 241 are sent. The casts keep the low
                                            // eight bits, and resetting the count to 0 makes the
                                            // next keep-alive wait another full count.
                                            if(vw.getIdleTime()>=15000) {
                                                //telnet IAC NOP keep-alive
                                                byte[] keepAlive = new byte[2];
                                                keepAlive[0] = (byte) (255);
                                                keepAlive[1] = (byte) (255 - 14);
                                                vw.getClientThread().getOutputStream().write(keepAlive);
                                                vw.getClientThread().getOutputStream().flush();
                                                vw.setIdleTime(0);
                                            }
                                        }
                                    }
                                }
                            }
                            if((null != tv) && (tv.getType() == 1)) {
                                if (tv.isActive()&&(tv.getState()==1)) {
                                    // Credentials are sent only while isLogin() is false and both
                                    // account and password are non-empty. Otherwise login is
                                    // marked done without sending anything.
                                    if((tv.isLogin()==false) && (tv.getWindowConfig().account != null)&&(tv.getWindowConfig().account.length()>0)&&(tv.getWindowConfig().password != null)&&(tv.getWindowConfig().password.length()>0)){
                                        // When the check fails, nothing is sent and isLogin stays
                                        // false, so the next tick tries again.
                                        if(tv.containsSearchText()) {
                                            // Both strings are encoded with the window's own
                                            // encoding. An unknown encoding name throws
                                            // UnsupportedEncodingException, which ends up in the
                                            // catch below.
                                            String encoding = tv.getEncoding();
                                            byte[] accountBytes = tv.getWindowConfig().account.getBytes(encoding);
                                            byte[] passwordBytes = tv.getWindowConfig().password.getBytes(encoding);
                                            byte[] lineEnd = new byte[2];
                                            lineEnd[0] = (byte) (13);
                                            lineEnd[1] = (byte) (10);

                                            // The account goes first and the password second, each
                                            // followed by CR LF (13, 10) and flushed on its own.
                                            // setLogin(true) then stops further sends.
                                            tv.getClientThread().getOutputStream().write(accountBytes);
                                            tv.getClientThread().getOutputStream().write(lineEnd);
                                            tv.getClientThread().getOutputStream().flush();
                                            tv.getClientThread().getOutputStream().write(passwordBytes);
                                            tv.getClientThread().getOutputStream().write(lineEnd);
                                            tv.getClientThread().getOutputStream().flush();
                                            tv.setLogin(true);
                                        }
                                    }else{
                                        tv.setLogin(true);
                                    }
                                }else{
                                    // State 2 leaves the terminal: the IME is reset according to
                                    // its state number 6 or 9, then the window returns to state 0,
                                    // is deactivated and the system menu takes over.
                                    if (tv.getState()==2){
                                        if(im.getStateNo()==6) {
                                            im.setBuffer(new StringBuilder());
                                            im.reset();
                                            im.setLoop(false);
                                            im.setStateNo(1);
                                            im.startMoveDown();
                                            im.setSight(2);
                                        }else if(im.getStateNo()==9){
                                            im.setBuffer(new StringBuilder());
                                            im.reset();
                                            im.setLoop(false);
                                            im.startMoveRight();
                                            im.setStateNo(10);
                                            im.setSight(2);
                                        }
                                        tv.setState(0);
                                        tv.setActive(false);
                                        smv.setActive(true);
                                        im.settleHorizontal();
                                    }else{
                                        // settleHorizontal runs while the state number is 10, before
                                        // the IME is switched to 1 and back into input.
                                        im.setBuffer(new StringBuilder());
                                        im.reset();
                                        im.setLoop(false);
                                        im.setSight(2);
                                        im.setStateNo(10);
                                        im.startMoveRight();
                                        im.settleHorizontal();
                                        im.setStateNo(1);
                                        im.startMoveDown();
                                    }
                                    // This runs on every tick in which the current type-1 window
                                    // is not both active and in state 1.
                                    im.settleVertical();
                                }
                            } else if((null != tv) && ((tv.getType() == 3) || (tv.getType() == 2)) ){
                                if((null != tv.getWindowSetting()) && (tv.getWindowSetting().isActive()))
                                {
                                    tv.getWindowSetting().update();
                                }
                            }
                            // The IME and the system message animate on every tick while active,
                            // whatever the current window is.
                            if((null != im) && (im.isActive())){
                                im.settleHorizontal();
                                im.settleVertical();
                                im.updateAnimation();
                            }
                            if((null != sm) && (sm.isActive())){
                                sm.update();
                            }
                            // Draw flags 0, 2, 3, 4 and 5 and touch flags 2 to 5 are set from the
                            // current window's type and state. Draw flag 1 and touch flags 0 and 1
                            // are not changed here. For an active, connected type-1 window, draw 3
                            // and 5 and touch 3 and 5 are on.
                            if((null != tv) && (tv.getType() == 1)){
                                if(tv.isActive()&&(tv.getState()==1)){
                                    sv.getListDrawFlag().set(0, new Boolean(false));
                                    sv.getListDrawFlag().set(2, new Boolean(false));
                                    sv.getListDrawFlag().set(3, new Boolean(true));
                                    sv.getListDrawFlag().set(4, new Boolean(false));
                                    sv.getListDrawFlag().set(5, new Boolean(true));
                                    sv.getListTouchFlag().set(2, new Boolean(false));
                                    sv.getListTouchFlag().set(3, new Boolean(true));
                                    sv.getListTouchFlag().set(4, new Boolean(false));
                                    sv.getListTouchFlag().set(5, new Boolean(true));
                                }else{
                                    // Types 1 (not active or not state 1) and 0 and a null window
                                    // all use the same pattern: draw 0 and 2 and touch 2 on, the
                                    // rest off.
                                    sv.getListDrawFlag().set(0, new Boolean(true));
                                    sv.getListDrawFlag().set(2, new Boolean(true));
                                    sv.getListDrawFlag().set(3, new Boolean(false));
                                    sv.getListDrawFlag().set(4, new Boolean(false));
                                    sv.getListDrawFlag().set(5, new Boolean(false));
                                    sv.getListTouchFlag().set(2, new Boolean(true));
                                    sv.getListTouchFlag().set(3, new Boolean(false));
                                    sv.getListTouchFlag().set(4, new Boolean(false));
                                    sv.getListTouchFlag().set(5, new Boolean(false));
                                }
                            } else if((null != tv) && (tv.getType() == 0)){
                                sv.getListDrawFlag().set(0, new Boolean(true));
                                sv.getListDrawFlag().set(2, new Boolean(true));
                                sv.getListDrawFlag().set(3, new Boolean(false));
                                sv.getListDrawFlag().set(4, new Boolean(false));
                                sv.getListDrawFlag().set(5, new Boolean(false));
                                sv.getListTouchFlag().set(2, new Boolean(true));
                                sv.getListTouchFlag().set(3, new Boolean(false));
                                sv.getListTouchFlag().set(4, new Boolean(false));
                                sv.getListTouchFlag().set(5, new Boolean(false));

                            } else if((null != tv) && (tv.getType() == 3)){
                                if((null != tv) && (null != tv.getWindowSetting()) && (tv.getWindowSetting().isActive()))
                                {
                                    sv.getListDrawFlag().set(0, new Boolean(false));
                                    sv.getListDrawFlag().set(2, new Boolean(false));
                                    sv.getListDrawFlag().set(3, new Boolean(false));
                                    sv.getListDrawFlag().set(4, new Boolean(true));
                                    sv.getListDrawFlag().set(5, new Boolean(false));
                                    sv.getListTouchFlag().set(2, new Boolean(false));
                                    sv.getListTouchFlag().set(3, new Boolean(false));
                                    sv.getListTouchFlag().set(4, new Boolean(true));
                                    sv.getListTouchFlag().set(5, new Boolean(false));
                                }
                            } else if((null != tv) && (tv.getType() == 2)){
                                if((null != tv) && (null != tv.getWindowSetting()) && (tv.getWindowSetting().isActive())){
                                    sv.getListDrawFlag().set(0, new Boolean(false));
                                    sv.getListDrawFlag().set(2, new Boolean(false));
                                    sv.getListDrawFlag().set(3, new Boolean(false));
                                    sv.getListDrawFlag().set(4, new Boolean(true));
                                    sv.getListDrawFlag().set(5, new Boolean(true));
                                    sv.getListTouchFlag().set(2, new Boolean(false));
                                    sv.getListTouchFlag().set(3, new Boolean(false));
                                    sv.getListTouchFlag().set(4, new Boolean(true));
                                    sv.getListTouchFlag().set(5, new Boolean(true));
                                }
                            } else if(null == tv){
                                sv.getListDrawFlag().set(0, new Boolean(true));
                                sv.getListDrawFlag().set(2, new Boolean(true));
                                sv.getListDrawFlag().set(3, new Boolean(false));
                                sv.getListDrawFlag().set(4, new Boolean(false));
                                sv.getListDrawFlag().set(5, new Boolean(false));
                                sv.getListTouchFlag().set(2, new Boolean(true));
                                sv.getListTouchFlag().set(3, new Boolean(false));
                                sv.getListTouchFlag().set(4, new Boolean(false));
                                sv.getListTouchFlag().set(5, new Boolean(false));
                            }
                        }
                    }

                }
                // Requested on every tick that reaches this point, including while loading or
                // paused.
                session.getSystemView().postInvalidate();
            }
            catch (Exception e) {
                e.printStackTrace();
                // The error text is logTag, then the source line of the exception's top stack
                // frame, a colon and the message. After this the timer keeps running.
                if(null != session.getSystemView()) {
                    session.getSystemView().setError(true);
                    session.getSystemView().setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                    session.getSystemView().postInvalidate();
                }
            }
        }
    }
}
