/*
 * Application object that loads the native libraries, starts crash reporting and turns the Back
 * key into a guarded exit. A Back release goes to the SDK's exit call. When the player picks exit,
 * a Timer posts messages every 100 ms to a main-thread Handler. That Handler moves push
 * notifications to the background on the first tick and ends the activity and the process on the
 * ninth. The activity must be registered through setActivity before that ninth tick, and the
 * static instance lets other classes reach the application through sharedApplication().
 */
package com.ellevo.wyfx.jt;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.KeyEvent;

import com.veltevio.jni.notification.PushNotificationCenter;
import com.veltevio.jni.usersystem.implement.GYLogUtil;
import com.velvonex.sdk.framework.VelvonexSDK;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.utils.Constants;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxBaseAppInterface;

/**
 * App应用, 处理返回键退出游戏
 * @see org.cocos2dx.lib.Cocos2dxBaseAppInterface Cocos2dxBaseAppInterface
 */
public class FRApplication extends MultiDexApplication
        implements Cocos2dxBaseAppInterface
{
    /**
     * Set by the constructor and again in onCreate, so it holds the instance Android creates for
     * the process.
     */
    static FRApplication sharedApplication;

    static {
        // Runs once when the class is initialized, before the constructor; a library that cannot
        // be found throws UnsatisfiedLinkError during that initialization.
        System.loadLibrary("crash_reporter");
        System.loadLibrary("fanren");
        System.loadLibrary("joyaudiosdk");
    }

    public FRApplication() {
        sharedApplication = this;
    }

    /**
     * Uptime in ms of the last accepted Back release; 0 lets the first press through, since uptime
     * is far above 500 ms by then.
     */
    private long lastBackTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        GYLogUtil.showLog("application create");
        sharedApplication = this;
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // Created on the main thread in onCreate, so it is bound to the main looper and
        // handleMessage runs there, even though the Timer that posts to it runs on its own thread.
        mHandler = new Handler(){
            @Override
            public void handleMessage( Message msg ) {
                if( msg.what == CLOSE_GAME ){
                    // Ticks counted from the exit choice: with a 60 ms delay and a 100 ms period,
                    // tick 1 arrives at about 60 ms and tick 9 at about 60 + 8 × 100 = 860 ms.
                    mCloseTickCount++;

                    if(mCloseTickCount == 1){
                        GYLogUtil.showLog("延时60毫秒启动推送");

                        PushNotificationCenter.getInstance().switchToBackstage();
                    }

                    if( mCloseTickCount ==9 ){
                        // Cancelling the task stops further ticks, and the count is reset before
                        // the process is killed.
                        if( mTimerTask!=null ){
                            mTimerTask.cancel();
                            mTimerTask = null;
                        }

                        mCloseTickCount = 0;
                        GYLogUtil.showLog("延时800毫秒关闭游戏");
                        // Needs setActivity to have run; finish is skipped when the activity is
                        // already finishing, and the process is killed either way.
                        if(!mActivity.isFinishing()){
                            mActivity.finish();
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }

            }
        };
    }

    public static FRApplication sharedApplication() {
        if (sharedApplication == null) {
            sharedApplication = new FRApplication();
        }
        return sharedApplication;
    }


    private TimerTask              mTimerTask;
    private int                    mCloseTickCount = 0;
    /**
     * Message code that marks a close tick; handleMessage ignores messages with any other code.
     */
    private int                    CLOSE_GAME = 98765;
    private Handler                mHandler   = null;
    private Activity               mActivity;

    public void setActivity( Activity act ) {
        mActivity = act;
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
        // Every key press is reported as not handled here; Back is acted on only when released.
        return false;
    }

    private boolean hasClosed = false;

    @Override
    public boolean onKeyUp(int pKeyCode, KeyEvent pKeyEvent) {
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            long curTime = SystemClock.uptimeMillis();
            // A Back release within 500 ms of the last accepted one is consumed and ignored. For
            // example, releases at 1000 and 1300 ms leave lastBackTime at 1000.
            if (curTime-lastBackTime < 500) {
                Log.e("cocos2d-x debug(java)", "点太快了!");
                return true;
            }
            lastBackTime = curTime;

            // Once exit is chosen, later Back presses are consumed without calling the SDK again,
            // so a second close timer cannot start.
            if(hasClosed){
                GYLogUtil.showLog("已经选择了关闭");
                return true;
            }

            VelvonexSDK.newInstance().exit(new ApiCallBack<ExitResult>() {
                @Override
                public void onFinished(int statusCode, ExitResult data) {
                    com.velvonex.sdk.utils.Log.d("exit statusCode = " + statusCode);
                    switch (statusCode) {
                        // Only EXIT_GAME starts the close sequence; CONTINUE_GAME and any other
                        // code leave hasClosed false, so Back works again.
                        case Constants.StatusCode.EXIT_GAME:
                            hasClosed = true;
                            mTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Message message = new Message();
                                    message.what = CLOSE_GAME;
                                    mHandler.sendMessage(message);
                                }
                            };
                            // 60毫秒后开始，每100毫秒触发一次
                            new Timer().schedule(mTimerTask, 60, 100 );

                            break;
                        case Constants.StatusCode.CONTINUE_GAME:
                            GYLogUtil.showLog("continue game");
                            break;
                    }
                }
            });
            return true;
        }
        // Keys other than Back are passed on as not handled.
        return false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logs at the running-low level; nothing is released here.
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            Log.e("cocos2d-x(java)", "内存不足");
        }
    }

    @Override // org.cocos2dx.lib.Cocos2dxBaseAppInterface
    public void beforeDestroy() {

    }
}
