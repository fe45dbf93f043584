/*
 * Bridges a step-counting background service to script callbacks. Creating the singleton starts
 * and binds TodayStepService, and the connection stores the remote ISportStepInterface once it
 * arrives. After startStepCounter posts the first message, a Handler polls that interface every
 * 500 ms and pushes a JSON result with steps, distance and calorie to the registered callback, but
 * only when the count changed. queryStepCounter reads the count on demand. Both paths share
 * mNumberOfSteps and honour the TodayStepCounter.sClearStep flag.
 */
package com.velrotor.stepcounter;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.alibaba.fastjson.JSONObject;
import com.today.step.lib.ISportStepInterface;
import com.today.step.lib.TodayStepCounter;
import com.today.step.lib.TodayStepManager;
import com.today.step.lib.TodayStepService;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class StepCounterManager {

    /**
     * Built on the first getInstance call; only that call's Context is used, and later Context
     * arguments are ignored.
     */
    private static StepCounterManager instance;
    public static Application sApplication;

    /**
     * Makes initStep start and bind the service at most once, until destroyStep clears it.
     */
    private boolean isServiceStarted = false;

    private static final int REFRESH_STEP_WHAT = 0;

    //循环取当前时刻的步数中间的间隔时间
    private long TIME_INTERVAL_REFRESH = 500;

    private Handler mDelayHandler;

    /**
     * Null until the bound service connects and again after it disconnects; the poll loop and
     * queryStepCounter skip the read while it is null.
     */
    private ISportStepInterface mSportStepInterface = null;

    private UniJSCallback mStepCounterCallback = null;
    /**
     * Last count sent or queried; the poll loop compares against it so an unchanged count fires no
     * callback.
     */
    private int mNumberOfSteps = 0;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mSportStepInterface = ISportStepInterface.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mSportStepInterface = null;
        }
    };

    private StepCounterManager(Context context) {
        // A Handler built without a Looper uses the looper of the thread running the constructor,
        // so the first getInstance call must come from such a thread.
        mDelayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REFRESH_STEP_WHAT: {
                        if (null != mSportStepInterface) {
                            int step = 0;
                            try {
                                // While the clear flag is set, and also after a RemoteException,
                                // step stays 0 and is reported as 0.
                                if (!TodayStepCounter.sClearStep) {
                                    step = mSportStepInterface.getCurrentTimeSportStep();
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            // Example: if 120 was last sent and the service still returns 120,
                            // nothing is sent; at 121 the callback gets numberOfSteps 121,
                            // distance about 72.6 and calorie about 4512.8.
                            if (mNumberOfSteps != step) {
                                if (null != mStepCounterCallback) {
                                    JSONObject result = new JSONObject();
                                    result.put("numberOfSteps", step);
                                    result.put("distance", getDistanceByStep(step));
                                    result.put("calorie", getCalorieByStep(step));
                                    // invokeAndKeepAlive keeps the callback usable, so each
                                    // changed count reaches the same script function.
                                    mStepCounterCallback.invokeAndKeepAlive(result);
                                }
                                mNumberOfSteps = step;
                            }
                        }
                        // Reschedules even while the interface is still null, so polling starts
                        // reporting as soon as the binding connects and runs until stopStepCounter
                        // removes the pending message.
                        mDelayHandler.sendEmptyMessageDelayed(REFRESH_STEP_WHAT, TIME_INTERVAL_REFRESH);
                    }
                    break;
                    default:
                        break;
                }
            }
        };
        sApplication = (Application) context.getApplicationContext();
        // The constructor already starts and binds the service, so the first getInstance call does
        // this.
        initStep(context);
    }

    public static StepCounterManager getInstance(Context context) {
        if (instance == null) {
            synchronized (StepCounterManager.class) {
                if (instance == null) {
                    instance = new StepCounterManager(context);
                }
            }
        }
        return instance;
    }

    public void initStep(Context context) {
        if (isServiceStarted) {
            return;
        }

        TodayStepManager.startTodayStepService(sApplication);

        Intent stepService = new Intent(context, TodayStepService.class);
        context.startService(stepService);

        // Binding is asynchronous; mSportStepInterface stays null until onServiceConnected runs.
        // The service is both started and bound, which is why destroyStep both stops and unbinds
        // it.
        context.bindService(stepService, mServiceConnection, Context.BIND_AUTO_CREATE);

        isServiceStarted = true;
    }

    public void destroyStep(Context context) {
        // Polling is stopped first so no further reads are queued while the service is being torn
        // down.
        stopStepCounter();
        if (isServiceStarted) {
            Intent stepService = new Intent(context, TodayStepService.class);
            context.stopService(stepService);
            context.unbindService(mServiceConnection);
            isServiceStarted = false;
        }
    }

    public void startStepCounter() {
        // Runs the first poll immediately; handleMessage then schedules each following one.
        mDelayHandler.sendEmptyMessage(REFRESH_STEP_WHAT);
    }

    public void stopStepCounter() {
        mDelayHandler.removeMessages(REFRESH_STEP_WHAT);
    }

    public void setStepCounterCallback(UniJSCallback callback) {
        mStepCounterCallback = callback;
    }

    /**
     * Returns an empty object when the service is not connected or the remote call throws. It also
     * updates mNumberOfSteps, so the poll loop will not send the same count again.
     */
    public JSONObject queryStepCounter() {
        JSONObject result = new JSONObject();
        if (null != mSportStepInterface) {
            try {
                if (TodayStepCounter.sClearStep) {
                    mNumberOfSteps = 0;
                } else {
                    mNumberOfSteps = mSportStepInterface.getCurrentTimeSportStep();
                }
                result.put("numberOfSteps", mNumberOfSteps);
                result.put("distance", getDistanceByStep(mNumberOfSteps));
                result.put("calorie", getCalorieByStep(mNumberOfSteps));
                if (null != mStepCounterCallback) {
                    mStepCounterCallback.invokeAndKeepAlive(result);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private float getCalorieByStep(long step) {
        // Example: 100 steps give 100 × 0.6 × 60 × 1.036 = 3729.6.
        return step * 0.6F * 60.0F * 1.036F;
    }


    private float getDistanceByStep(long step) {
        // Example: 1000 steps give 600.
        return step * 0.6F;
    }
}
