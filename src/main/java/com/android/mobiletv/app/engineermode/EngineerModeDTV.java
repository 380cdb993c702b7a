/*
 * Runs a digital-TV reception check with a live picture: onCreate sets up the tuner controller for
 * the Brazil region, and playback starts once the video surface exists. After a channel starts, it
 * polls signal quality every second, shows it on screen and broadcasts it as SNR and BER strings.
 * The check ends by the Pass or Fail button or by a close-command broadcast; each of these stops
 * polling, terminates the controller, turns the DTV audio path off, and logs and broadcasts the
 * result. The static controller is set to null on every teardown, which is how onDestroy tells
 * whether cleanup is still pending.
 */
package com.android.mobiletv.app.engineermode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogScan;
import com.android.mobiletv.app.dialog.DialogToast;
import com.bellavia.mtv.isdbt.ChannelList;
import com.bellavia.mtv.isdbt.RegionMap;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.isdbt.controller.MtvListener;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EngineerModeDTV extends Activity implements MtvListener.onMtvListener, View.OnClickListener {
    private static final String TAG = "EngineerModeDTV";

    /**
     * Static, so one controller is shared by every callback and instance; null means the tuner has
     * already been terminated.
     */
    private static MtvController mController = null;
    /**
     * Kept so that mReportSignal can send its broadcast from inside the Runnable.
     */
    private static Context mContext ;
    private DialogScan mDialogScan = null;
    private TextView mChannelInfo = null;
    /**
     * Created with the activity, so it runs posted work on the main thread; mReportSignal is
     * always posted and removed through this Handler.
     */
    private Handler mHandler = new Handler();
    public static final String LOG_NAME = "ATS_FunctionTest_LOG.txt";
    public static final String LOG_RESULT_STR_PASS = "Pass";
    public static final String LOG_RESULT_STR_FAIL="Fail";
    public static final String LOG_PATH = "mnt/sdcard2/function_testing/";
    /**
     * Worked out once when the class loads; each result line is written both here and to LOG_PATH
     * + LOG_NAME.
     */
    public static final String LOG_RESULT_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/function_testing/result_log.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first so a close command can arrive as soon as possible; onDestroy
        // unregisters it on every exit path.
        IntentFilter filter = new IntentFilter("com.arima.DTV");
        registerReceiver(mReceiver, filter);
        mContext = this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.engineermode_dtv);

        // Set before the controller is created and initialized; it is static, so it applies to the
        // class as a whole.
        MtvController.IS_SUPPORT_ANALOG = true;

        mChannelInfo = (TextView) findViewById(R.id.current_channel_info);

        SurfaceView sv = (SurfaceView) findViewById(R.id.engineermode_surfaceview);
        if (sv != null) {
            // The callback passes the holder to the controller in surfaceCreated, which runs after
            // onCreate has built mController.
            sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            sv.getHolder().addCallback(mSurfaceHolderCallback);
        }

        mController = new MtvController();
        // The listener is attached before initializeTV, so this activity receives the controller's
        // callbacks from then on.
        mController.setListener(this);
        mController.initializeTV();
        mController.setArea(RegionMap.BRAZIL);

        findViewById(R.id.pass).setOnClickListener(this);
        findViewById(R.id.fail).setOnClickListener(this);
        // Hidden until the first signal report shows them, so a result can only be picked once a
        // reading is on screen.
        findViewById(R.id.pass).setVisibility(View.INVISIBLE);
        findViewById(R.id.fail).setVisibility(View.INVISIBLE);
        // Volume keys then adjust the music stream. The audio parameter set next is set back to 0
        // on every teardown path.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setParameters("AudioSetDtvFmEnable=1;");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        // Closed without pass, fail or the close command (e.g. by the 12-second finish): end the test.
        if (mController != null) {
            // Polling is stopped before terminateTV, so mReportSignal never queries a terminated
            // or null controller.
            mHandler.removeCallbacks(mReportSignal);
            mController.terminateTV();
            mController = null;
            ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setParameters("AudioSetDtvFmEnable=0;");
        }
        super.onDestroy();
    }

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mController.setSurfaceHolder(holder);
            // Starts playback with the arguments 44, -1, -1 as soon as the surface exists, without
            // waiting for a scan.
            mController.startTV(44, -1, -1);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    @Override
    public void onStarted() {
    }

    @Override
    public void onBuffering() {
    }

    @Override
    public void onBufferingUpdate(int what) {
    }

    @Override
    public void onPlaying() {
    }

    @Override
    public void onParentalRating(int age) {
    }

    @Override
    public void onCaptureSucceeded(Bitmap image) {
    }

    @Override
    public void onCaptureError(int errorType, int extra) {
    }

    @Override
    public void onRecordingStarted() {
    }

    @Override
    public void onRecordingStopped() {
    }

    @Override
    public void onRecordingError(int errorType, int extra) {
    }

    @Override
    public void onChannelInformationChanged(int networkId, int transportStreamId, int serviceId) {
    }

    /**
     * Calls only finish(); because mController is still set at that point, onDestroy does the
     * teardown, with no result logged.
     */
    private Runnable mFinishTest = new Runnable(){
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public void onServiceDiscoveryProgress(int what, int freq, boolean isLock) {
        Log.d(TAG, "onServiceDiscoveryProgress freq = " + freq + ", isLock + " + isLock);
        // what == 1 is treated as the end of the scan. Every other value counts as one progress
        // step, passing the lock flag on.
        if (what == 1) {
            if (mDialogScan != null) {
                mDialogScan.dismiss();
            }
            ChannelList[] aServiceList = mController.getChannelList();
            if (aServiceList != null && aServiceList.length > 0) {
                int firstChannel = aServiceList[0].channelNumber;
                // Tunes the first channel in the list, then schedules mFinishTest in 12 * 1000 =
                // 12000 ms on a separate Handler.
                mController.startTV(firstChannel);
                new Handler().postDelayed(mFinishTest, 12 * 1000L);
            } else {
                // there is no found channel.
                DialogToast.Show(R.string.channel_found, Toast.LENGTH_SHORT);
            }
        } else {
            if (mDialogScan != null) {
                mDialogScan.increaseProgress(isLock);
            }
        }
    }

    @Override
    public void onAvailableAudioLanguageCount(int count) {

    }

    @Override
    public void onProgramUpdate(int what, int channelNumber) {

    }

    @Override
    public void onTotReceived(Date time) {

    }

    @Override
    public void onSignalQulityUpdate(int what, int channelNumber) {

    }

    @Override
    public void onChannelStarted(int channelNumber) {
        // A delay of 0 queues the first report to run on the main thread once this callback
        // returns; from then on it reschedules itself.
        mHandler.postDelayed(mReportSignal, 0);
    }

    @Override
    public void onChannelStopped() {
    }

    @Override
    public void onFrameBufferReceived(Bitmap frameBuffer) {

    }

    @Override
    public void onCprmRecordStarted(String deviceId) {

    }

    @Override
    public void onCprmRecordStopped(int reason, int length) {

    }

    @Override
    public void onCprmPlaybackStarted(int length) {

    }

    @Override
    public void onCprmPlaybackStopped() {

    }

    @Override
    public void onCprmError(int errorCode) {

    }

    @Override
    public void onEWSCallback(int diasterType, int areaLength, String[] areaInfo) {

    }

    @Override
    public void onReplayFailed() {

    }

    @Override
    public void onReplayFileGenerated() {

    }

    // Shows signal quality, reports it to the AT command service and reschedules itself every second.
     public final Runnable mReportSignal = new Runnable() {
        @Override
        public void run() {
            // Used as they are when no channel name is available, so a lock failure is reported as
            // SNR "0.00" and BER "1.0000".
            String FiveDigitBer = "1.0000";
            String ThreeDigitSnr = "0.00";

            // A null channel name counts as no lock; the screen then shows only the fixed text,
            // with no readings.
            if(mController.getCurrentChannelName_EngineeringMode() == null){
                mChannelInfo.setText("653.143 / Lock fail.");
            }else{
                int DtvSnr = mController.getCurrentDTVSNR_EngineeringMode();
                double DtvBer = mController.getCurrentDTVBER_EngineeringMode();
                Log.d("DTV AT command", "DtvSnr = " +DtvSnr+ " / DtvBer = " +DtvBer);

                // Exact 0 and 1 get fixed strings. Any other value is rounded to four decimals,
                // e.g. 0.00012 becomes "0.0001" and 0.23456 becomes "0.2346".
                if(DtvBer == 0.0)
                {
                    FiveDigitBer = "0.0000";
                }
                else if(DtvBer == 1.0)
                {
                    FiveDigitBer = "1.0000";
                }
                else
                {
                    FiveDigitBer = String.format("%1.4f", DtvBer);
                }

                // The integer SNR gets fake decimals: 7 becomes "7.00" and 23 becomes "23.0", so
                // values from 0 to 99 are always four characters. A negative value such as -3
                // becomes "-3.00".
                if(DtvSnr < 10)
                {
                    ThreeDigitSnr = String.valueOf(DtvSnr) + ".00";
                }
                else
                {
                    ThreeDigitSnr = String.valueOf(DtvSnr) + ".0";
                }
                // Four lines: channel name, the fixed 653.143 text, SNR, then BER.
                mChannelInfo.setText(mController.getCurrentChannelName_EngineeringMode()+"\n653.143\n"+ThreeDigitSnr+"\n" +FiveDigitBer);
            }

            Log.d("DTV AT command", "DTV cmd get SNR is: " +ThreeDigitSnr+ " || BER is: " +FiveDigitBer);
            // Sent on every pass, including a lock failure, which sends the default strings.
            Intent m_Intent = new Intent("com.arima.atciservice.ats");
            m_Intent.putExtra("DTV_SNR", ThreeDigitSnr);
            m_Intent.putExtra("DTV_BER", FiveDigitBer);
            mContext.sendBroadcast(m_Intent);
            findViewById(R.id.pass).setVisibility(View.VISIBLE);
            findViewById(R.id.fail).setVisibility(View.VISIBLE);
            // Runs again in 1000 ms with no end condition; only removeCallbacks on mHandler stops
            // the chain.
            mHandler.postDelayed(mReportSignal, 1000);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("DTV AT command", "mReceiver ATV cmd START ");

            if (action.equals("com.arima.DTV")) {
                // Missing extras default to 0, so an intent without CloseDTV.Cmd never matches the
                // close condition.
                int cmd = intent.getIntExtra("CloseDTV.Cmd", 0);
                int Para1 = intent.getIntExtra("CloseDTV.Para1", 0);
                Log.d("DTV AT command", "CloseDTV equals cmd = " +cmd);
                Log.d("DTV AT command", "CloseDTV equals Para1 = " +Para1);
                // Only cmd 28 with Para1 0 acts. It does the same teardown as the Pass button and
                // records a pass with RESULT_OK.
                if(cmd == 28 && Para1 == 0)
                {
                    mHandler.removeCallbacks(mReportSignal);
                    mController.terminateTV();
                    mDialogScan = null;
                    mController = null;
                    findViewById(R.id.pass).setVisibility(View.INVISIBLE);
                    findViewById(R.id.fail).setVisibility(View.INVISIBLE);
                    ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setParameters("AudioSetDtvFmEnable=0;");
                    EngineerModeDTV.this.setResult(RESULT_OK, getIntent());
                    addLog(EngineerModeDTV.this,true);
                    finish();
                }
            }
        }
    };

    /**
     * mkdirs also creates any missing parent folders; an existing path is left as it is.
     */
    public static void createDir(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Creates missing parent folders and the file, then opens it either for appending or
     * truncating. With isAppend false, null or empty content still empties the file. isEnter adds
     * "\r\n". Any exception is printed and swallowed, so callers never see a failed write.
     */
    public static void writeFile(String filePath, String content, boolean isEnter,
                boolean isAppend) {
        try {
            File f = new File(filePath);
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            if (!f.exists()) {
                f.createNewFile();
                f = new File(filePath);
            }
            FileWriter fw = new FileWriter(f, isAppend);
            if (content != null && !"".equals(content)) {
                if (isEnter) {
                    fw.write(content + "\r\n");
                } else {
                    fw.write(content);
                }
                fw.flush();
            }
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDateTime() {
        Calendar calendar = Calendar.getInstance();
        // The pattern gives year.month.day-hour.minute.second, with dots inside the date and time
        // and a dash between them, in the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy.MM.dd-HH.mm.ss");
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String getIMEI(Activity activity) {
    TelephonyManager telManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
    return telManager.getDeviceId();
    }

    /**
     * Does nothing unless external storage is mounted. Otherwise it appends
     * "IMEI:<id>_<time>_<title> = Pass" or "= Fail" to both log files. It then broadcasts result 2
     * for a pass or 1 for a fail, along with the runtime class's toString() minus its first 16
     * characters. Exceptions are printed and swallowed.
     */
    public void addLog(Activity activity, boolean isSuccess) {
        Trace.d("DTV addLog is called / Title : " + activity.getTitle() + ", Bool : " + isSuccess);

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                createDir(LOG_PATH);
                String logPrefix = "IMEI:" + getIMEI(activity) + "_" + getDateTime() + "_"
                               + activity.getTitle();
                if (isSuccess) {
                    Trace.d("DTV addLog / write PASS");
                    writeFile(LOG_PATH + LOG_NAME, logPrefix+" = "+ LOG_RESULT_STR_PASS, true, true);
                    writeFile(LOG_RESULT_FILE_PATH, logPrefix+" = "+ LOG_RESULT_STR_PASS, true, true);
                    Intent intent = new Intent("com.arima.mobiletvats.ats");
                    intent.putExtra("result", 2);
                    intent.putExtra("classname", this.getClass().toString().substring(16));
                    sendBroadcast(intent);
                } else {
                    Trace.d("DTV addLog / write FAIL");
                    writeFile(LOG_PATH + LOG_NAME, logPrefix+" = "+ LOG_RESULT_STR_FAIL, true, true);
                    writeFile(LOG_RESULT_FILE_PATH, logPrefix+" = "+ LOG_RESULT_STR_FAIL, true, true);
                    Intent intent = new Intent("com.arima.mobiletvats.ats");
                    intent.putExtra("result", 1);
                    intent.putExtra("classname", this.getClass().toString().substring(16));
                    sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Pass and Fail run the same teardown; they differ only in the result code and the flag
        // given to addLog.
        switch(v.getId()) {
        case R.id.pass:
            mHandler.removeCallbacks(mReportSignal);
            mController.terminateTV();
            mDialogScan = null;
            // Clearing the controller makes onDestroy skip a second terminateTV and audio reset.
            mController = null;
            findViewById(R.id.pass).setVisibility(View.INVISIBLE);
            findViewById(R.id.fail).setVisibility(View.INVISIBLE);
            ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setParameters("AudioSetDtvFmEnable=0;");
            setResult(RESULT_OK, getIntent());
            addLog(this,true);
            break;

        case R.id.fail:
            mHandler.removeCallbacks(mReportSignal);
            mController.terminateTV();
            mDialogScan = null;
            mController = null;
            findViewById(R.id.pass).setVisibility(View.INVISIBLE);
            findViewById(R.id.fail).setVisibility(View.INVISIBLE);
            ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setParameters("AudioSetDtvFmEnable=0;");
            setResult(RESULT_CANCELED, getIntent());
            addLog(this,false);
            break;
        }

        // Runs after either button, so the activity always closes once a result has been recorded.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true for menu, back and home, so these keys are consumed; every other key goes to
        // the default handling.
        boolean handle = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_HOME:
            // consume the key; the test ends only through pass or fail.
            Trace.d("KEYCODE_BACK, SELECT FAIL OR PASS TO FINISH THE APP.");
            break;
        default:
            handle = super.onKeyDown(keyCode, event);
            break;
        }

        return handle;
    }
}
