/*
 * Runs a manual or remotely driven analog TV tuner test. It initialises the tuner in onCreate,
 * starts playback and tunes the first preset once the surface exists, then polls signal figures
 * and broadcasts them every second. The operator steps through the three presets with pass or ends
 * early with fail. A broadcast receiver can instead close the test, jump to a preset, change the
 * standard or tune any frequency. Every end path stops mReportSignal first, then releases the
 * player and tuner, and 1000 ms later mFinishTest restores audio, logs the result, returns it to
 * the caller and finishes.
 */
package com.android.mobiletv.app.engineermode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.Trace;
import com.bellavia.mtv.isdbt.TestMode;
import com.bellavia.mtv.player.AnalogPlayer;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EngineerModeATV extends Activity implements View.OnClickListener {
    public static final String LOG_RESULT_STR_PASS = "Pass";
    public static final String LOG_RESULT_STR_FAIL = "Fail";

    public static final String LOG_PATH = "mnt/sdcard2/function_testing/";
    public static final String LOG_NAME = "ATS_FunctionTest_LOG.txt";
    /**
     * Second result log, under the external storage root. addLog writes every result line to both
     * this file and LOG_PATH + LOG_NAME.
     */
    public static final String LOG_RESULT_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/function_testing/result_log.txt";
           
    private final String TAG = "EngineerModeATV";
    /**
     * Set true by the last pass or by the receiver's close command, and false by fail. mFinishTest
     * reads it to choose both the activity result and the logged Pass/Fail.
     */
    private boolean mTestResult = false;
    /**
     * These static fields are replaced on every onCreate, so the newest instance owns the tuner
     * and player.
     */
    private static TestMode mTestMode = null;
    private static AnalogPlayer mAnalogPlayer = null;
    /**
     * Kept statically so mReportSignal can send its broadcast through the current activity.
     */
    private static Context mContext;  
    private Handler mHandler = new Handler();
    /**
     * True when the launching intent has an AT_Cmd extra. The pass and fail buttons then stay
     * hidden, and only the receiver can end the test.
     */
    private boolean is_AT_Cmd_call = false;
    
    /**
     * Tuning frequencies stepped through in order by pass presses. They are indexed in parallel
     * with Channel_TABLE, so both tables must keep the same length and order.
     */
    private static final int[] FREQ_TABLE = {
        65750000, // (US) Channel 3
        192250000,// (US) Channel 9
        695250000, // (US) Channel 36
         
    };
    
    private static final int[] Channel_TABLE = {
        3, // (US) Channel 3
        9,// (US) Channel 9
        36, // (US) Channel 36
       
         
};
    
    /**
     * Standard used by receiver-driven tuning. Para1 6 to 9 change it, and it persists across
     * instances because it is static.
     */
    private static int STANDARD = 7;
    private static final int FREQ_COUNT = FREQ_TABLE.length;
    /**
     * Index of the next preset to tune, not the one on screen. surfaceCreated tunes index 0 and
     * leaves this at 1.
     */
    private static int mFreqIndex = 0;
    /**
     * Last frequency received as digits through ATV_Channel. It is parsed with Integer.parseInt
     * whenever Para1 6 to 9 retune.
     */
    String freq = "65750000";
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
            
            // The receiver is registered before any tuner objects exist. A close command arriving
            // this early would reach a null mTestMode.
            if (getIntent().hasExtra("AT_Cmd")) {
                is_AT_Cmd_call = true;
            }
            
            IntentFilter filter = new IntentFilter("com.arima.ATV");

            registerReceiver(mReceiver,filter );
            
        mContext = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.engineermode_atv);
        mTestMode = new TestMode();
        mAnalogPlayer = new AnalogPlayer();
        
        findViewById(R.id.pass).setOnClickListener(this);
        findViewById(R.id.fail).setOnClickListener(this);
        // Buttons start hidden and are shown only after surfaceCreated has started playback, so
        // pass cannot be pressed before the first channel is tuned.
        findViewById(R.id.pass).setVisibility(View.GONE);
        findViewById(R.id.fail).setVisibility(View.GONE);
        SurfaceView sv = (SurfaceView) findViewById(R.id.engineermode_surfaceview);
        if (sv != null) {
            sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            sv.getHolder().addCallback(mSurfaceHolderCallback);
        }
        // The device is initialised here, but tuning waits for surfaceCreated because the player
        // needs the display holder first.
        mTestMode.native_initializeDeviceAnalog();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Switched back to 0 in mFinishTest and in onDestroy.
        audioManager.setParameters("AudioSetDtvFmEnable=1;");
    }

    /**
     * Shows the preset at mFreqIndex as "channel / frequency", for example "3 / 65750000" at index
     * 0. Callers run it before incrementing the index.
     */
    private void updateFreqTextView() {
        ((TextView) findViewById(R.id.current_freq)).setText(String.valueOf(Channel_TABLE[mFreqIndex]) + " / "+ String.valueOf(FREQ_TABLE[mFreqIndex]));
    }
    
    public static void createDir(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
    }
    
    /**
     * Creates missing parent directories and the file, then writes. With append false the file is
     * truncated even when sBuffer is null or empty, because the writer is opened before that
     * check. isWrap adds CRLF. Any exception is printed and swallowed, so callers never learn of a
     * failed write.
     */
    public static void writeFile(String filePath, String sBuffer,
            boolean isWrap, boolean append) {
        try {
            File f = new File(filePath);
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            if (!f.exists()) {
                f.createNewFile();
                f = new File(filePath);
            }

            FileWriter fw = new FileWriter(f, append);
            if (sBuffer != null && !"".equals(sBuffer)) {
                if (isWrap) {
                    fw.write(sBuffer + "\r\n");
                } else {
                    fw.write(sBuffer);
                }
                fw.flush();
            }
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Formats the current local time as yyyy.MM.dd-HH.mm.ss. The pattern has no spaces or colons,
     * which keeps the log prefix in one token.
     */
    public static String getDateTime() {
        Calendar calendar = Calendar.getInstance();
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
     * Does nothing at all unless external storage is mounted, so no log line or result broadcast
     * is sent in that case. Exceptions from the IMEI lookup or the writes are printed and
     * swallowed.
     */
    public void addLog(Activity activity, boolean isSuccess) {
        Trace.d("ATV addLog is called / Title : " + activity.getTitle() + ", Bool : " + isSuccess);
        String logPrefix; 
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                createDir(LOG_PATH);
                
                // Builds a prefix of the form "IMEI:<device id>_<date-time>_<title>". Each file
                // then gets "<prefix> = Pass" or "<prefix> = Fail" on its own line.
                logPrefix = "IMEI:" + getIMEI(activity) + "_" + getDateTime()
                        + "_" + activity.getTitle();
                if (isSuccess) {
                    Trace.d("ATV addLog / write PASS");
                    writeFile(LOG_PATH + LOG_NAME, logPrefix + " = " + LOG_RESULT_STR_PASS, true, true);
                    writeFile(LOG_RESULT_FILE_PATH, logPrefix + " = " + LOG_RESULT_STR_PASS, true, true);
                    Intent intent = new Intent();
                    intent.setAction("com.arima.mobiletvats.ats");
                    // The result extra is 2 for pass and 1 for fail. The classname extra is
                    // getClass().toString() with its first 16 characters removed.
                    intent.putExtra("result",2);
                    intent.putExtra("classname", getClass().toString().substring(16));                    
                    sendBroadcast(intent);
                }else{
                    Trace.d("ATV addLog / write FAIL");
                    writeFile(LOG_PATH + LOG_NAME, logPrefix + " = " + LOG_RESULT_STR_FAIL, true, true);
                    writeFile(LOG_RESULT_FILE_PATH, logPrefix + " = " + LOG_RESULT_STR_FAIL, true, true);
                    Intent intent = new Intent();
                    intent.setAction("com.arima.mobiletvats.ats");
                    intent.putExtra("result",1);
                    intent.putExtra("classname", getClass().toString().substring(16));
                    sendBroadcast(intent);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {   
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The display must be set before open. Tuning follows on the same call, so nothing
            // plays until the surface exists.
            mAnalogPlayer.setDisplay(holder);
            mAnalogPlayer.open(11);
            
            mFreqIndex = 0;
            
            Log.i("ATV Engineering Mode", "native_startServiceAnalog 1 / FREQ_TABLE[mFreqIndex] = " + FREQ_TABLE[mFreqIndex] + ", STANDARD = " +STANDARD);
            // Tunes with a literal 7 rather than STANDARD, as onClick does. The log line above
            // still prints STANDARD.
            mTestMode.native_startServiceAnalog(FREQ_TABLE[mFreqIndex], 7);
            updateFreqTextView();
            // Post-increment means mFreqIndex is 1 after the first channel. Each pass press then
            // tunes this index and increments it again.
            mFreqIndex++;
            mAnalogPlayer.onFirstVideoFrameReceivedCallback();
                
            if (is_AT_Cmd_call == false) {
                findViewById(R.id.pass).setVisibility(View.VISIBLE);
                findViewById(R.id.fail).setVisibility(View.VISIBLE);
            }
            // The first signal report comes 100 ms after tuning. Each report then reschedules
            // itself.
            mHandler.postDelayed(mReportSignal, 100);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            
        }
    };
    /**
     * Reads SNR, frequency and standard from the tuner, logs them and broadcasts them as strings.
     * It reposts itself every 1000 ms until a teardown path removes it with removeCallbacks.
     */
    public final Runnable mReportSignal = new Runnable(){
        int AtvSnr = 0;
        int Frequency = 0;
        int Standard = 0;
        @Override
        public void run() {
        
            AtvSnr = (int)mTestMode.native_getSignalQualityAnalog(1);
            Frequency = mTestMode.native_getSignalInfoAnalog(0);
            Standard = mTestMode.native_getSignalInfoAnalog(1);
            String ThreeDigitSnr = "";
            
            // Pads SNR to a fixed look with a decimal point: 7 becomes "7.00" and 25 becomes
            // "25.0". Negative values also take the ".00" branch.
            if(AtvSnr <10){
                ThreeDigitSnr = String.valueOf(AtvSnr)+".00";
            }else{
                ThreeDigitSnr = String.valueOf(AtvSnr)+".0";
            }

            Log.d("ATV AT command", "ATV cmd get SNR is: "+ThreeDigitSnr);
            Log.d("ATV AT command", "ATV cmd get ATV_FREQ is: "+Frequency);
            Log.d("ATV AT command", "ATV cmd get ATV_STAD is: "+Standard);
            
            // report the current signal values once a second
            Intent m_Intent = new Intent("com.arima.atciservice.ats");
            m_Intent.putExtra("ATV_SNR", ThreeDigitSnr);
            m_Intent.putExtra("ATV_FREQ", String.valueOf(Frequency));
            m_Intent.putExtra("ATV_STAD", String.valueOf(Standard));
            mContext.sendBroadcast(m_Intent);
            mHandler.postDelayed(mReportSignal, 1000);
        }
    };
 /**
  * Runs 1000 ms after teardown. It turns the audio parameter back off, sets RESULT_OK or
  * RESULT_CANCELED with the launching intent, appends the log through addLog and closes the
  * activity.
  */
 public final Runnable mFinishTest = new Runnable() {
        
        @Override
        public void run() {
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            audioManager.setParameters("AudioSetDtvFmEnable=0;");
            if (mTestResult)
                setResult(Activity.RESULT_OK, getIntent());
            else
                setResult(Activity.RESULT_CANCELED, getIntent());
            if(mTestResult){
                addLog(EngineerModeATV.this, true);
            }else{
                addLog(EngineerModeATV.this, false);              
            }
            finish();
        }
    };   
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.pass:
            // With three presets, the first press tunes index 1, the second tunes index 2 and
            // leaves the index at 3, and the third press sees 3 + 1 > 3 and finishes with a pass.
            if ( mFreqIndex + 1 > FREQ_COUNT ) {
                // The polling runnable is removed first so it cannot query the tuner after it has
                // been terminated and destroyed.
                mHandler.removeCallbacks(mReportSignal);
                mAnalogPlayer.stop();
                mTestMode.native_stopServiceAnalog();
                mTestMode.native_terminateDeviceAnalog();
                mTestMode.destroy();
                mFreqIndex = 0;
                findViewById(R.id.pass).setVisibility(View.GONE);
                findViewById(R.id.fail).setVisibility(View.GONE);
                mTestResult = true;
                mHandler.postDelayed(mFinishTest, 1000);
            } else {
                Log.i("ATV Engineering Mode", "native_startServiceAnalog 2 / FREQ_TABLE[mFreqIndex] = " + FREQ_TABLE[mFreqIndex] + ", STANDARD = " +STANDARD);
                mTestMode.native_startServiceAnalog(FREQ_TABLE[mFreqIndex], 7);
                updateFreqTextView();
                mFreqIndex++;
            }
            break;
        // Fail needs no channel count. It tears down at once and reports a failed result through
        // mFinishTest.
        case R.id.fail:
            mHandler.removeCallbacks(mReportSignal);
            mAnalogPlayer.stop();
            mTestMode.native_stopServiceAnalog();
            mTestMode.native_terminateDeviceAnalog();
            mTestMode.destroy();
            mFreqIndex = 0;
            findViewById(R.id.pass).setVisibility(View.GONE);
            findViewById(R.id.fail).setVisibility(View.GONE);
            mTestResult = false;
            mHandler.postDelayed(mFinishTest, 1000);
            break;
        }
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
        // Unregistered unconditionally, which matches the unconditional registration in onCreate.
        unregisterReceiver(mReceiver);
        // Closed without pass, fail or the close command: the test is still running, so end it.
        if (TestMode.getInstance() != null) {
            mHandler.removeCallbacks(mReportSignal);
            mAnalogPlayer.stop();
            mTestMode.native_stopServiceAnalog();
            mTestMode.native_terminateDeviceAnalog();
            mTestMode.destroy();
            ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setParameters("AudioSetDtvFmEnable=0;");
        }
        super.onDestroy();
    }
    
    /**
     * Back and Menu are consumed so the test can only end through pass, fail or the receiver. All
     * other keys go to default handling.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 

        boolean result = false;  
        switch (keyCode) { 

            case KeyEvent.KEYCODE_HOME: 
            case KeyEvent.KEYCODE_BACK: 
            case KeyEvent.KEYCODE_MENU:  
                result = true;
                Trace.d("KEYCODE_BACK, SELECT FAIL OR PASS TO FINISH THE APP.");
                break; 
            default: 
                result = super.onKeyDown(keyCode, event); 
        } 
       return result; 
    } 

    /**
     * Reacts only to cmd 27 on the com.arima.ATV action. Missing extras default to 0, so a bare
     * intent with cmd 27 and no Para1 closes the test as a pass.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {


        String action = intent.getAction();
        Log.d("ATV AT command", "mReceiver ATV cmd START ");
        if (action.equals("com.arima.ATV")) {
            int cmd = intent.getIntExtra("CloseATV.Cmd", 0);
            int Para1 = intent.getIntExtra("CloseATV.Para1", 0);
            Log.d("ATV AT command", "CloseATV equals cmd = "+cmd);
            Log.d("ATV AT command", "CloseATV equals Para1 = "+Para1);

            // Para1 0 closes the test, 2-4 select a preset channel, 6-9 select a standard
            if (cmd == 27) {
                // Closing remotely records a pass, not a fail, and follows the same teardown order
                // as the pass button.
                if (Para1 == 0) {
                mHandler.removeCallbacks(mReportSignal);
                mAnalogPlayer.stop();
                mTestMode.native_stopServiceAnalog();
                mTestMode.native_terminateDeviceAnalog();
                mTestMode.destroy();
                mFreqIndex = 0;
                findViewById(R.id.pass).setVisibility(View.GONE);
                findViewById(R.id.fail).setVisibility(View.GONE);
                mTestResult = true;
                mHandler.postDelayed(mFinishTest, 1000);
                }else if ((Para1 == 2)||(Para1 == 3)||(Para1 == 4)) {
                    Log.i("ATV AT command", "native_startServiceAnalog 1 / FREQ_TABLE[Para1-2] = " + FREQ_TABLE[Para1-2] + ", STANDARD = " +STANDARD);
                    mTestMode.native_startServiceAnalog(FREQ_TABLE[Para1-2], STANDARD);
                    // Syncs the pass-button index to the chosen preset, so a later pass press
                    // tunes that same preset again before advancing. Para1 2 selects index 0,
                    // channel 3.
                    mFreqIndex = Para1 - 2;
                    ((TextView) findViewById(R.id.current_freq)).setText(String.valueOf(Channel_TABLE[Para1-2])+" / "+ String.valueOf(FREQ_TABLE[Para1-2]));
                }else if ((Para1 == 6)||(Para1 == 7)||(Para1 == 8)||(Para1 == 9)) {
                    // Maps Para1 6, 7, 8 and 9 to standards 0, 3, 7 and 4, then retunes the last
                    // stored freq with the new standard.
                    if (Para1 == 6) {
                        STANDARD = 0;
                    }else if (Para1 == 7){
                        STANDARD = 3;
                    }else if (Para1 == 8){
                        STANDARD = 7;
                    }else if (Para1 == 9){
                        STANDARD = 4;
                    }
                    
                    Log.i("ATV AT command", "native_startServiceAnalog 2 / Integer.parseInt(freq) = " + Integer.parseInt(freq) + ", STANDARD = " +STANDARD);
                    mTestMode.native_startServiceAnalog(Integer.parseInt(freq), STANDARD);
                    ((TextView) findViewById(R.id.current_freq)).setText(String.valueOf(freq));
                }
                    // Runs for every nonzero Para1, including presets and standards, so a valid
                    // ATV_Channel overrides whatever was just tuned. A missing extra becomes the
                    // string "null" and fails the match. The nine-digit limit keeps parseInt below
                    // int overflow, since 999999999 is smaller than 2147483647.
                    if (Para1 != 0 && String.valueOf(intent.getStringExtra("ATV_Channel")).matches("\\d{1,9}")) {
                        // Stored in freq so that a later standard change (Para1 6 to 9) retunes
                        // this frequency.
                        freq = intent.getExtras().getString("ATV_Channel");
                        Log.i("ATV AT command", "ATV_Channel = " + freq);
                        ((TextView) findViewById(R.id.current_freq)).setText(String.valueOf(freq));
                        Log.i("ATV AT command", "native_startServiceAnalog 3 / Integer.parseInt(freq) = " + Integer.parseInt(freq) + ", STANDARD = " +STANDARD);
                        mTestMode.native_startServiceAnalog(Integer.parseInt(freq), STANDARD);
                    }
            }   
        }   

    }
    };
 


}
