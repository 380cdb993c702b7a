/*
 * Shows a status strip over the activity's layout with TV signal, battery, clock, phone signal for
 * each SIM slot, mobile data type, Wi-Fi, airplane mode, and either the current channel or a
 * replay file. A single instance, built on first use, inflates the strip from a ViewStub in the
 * activity held by ScreenManager. It then registers two PhoneStateListeners and one
 * BroadcastReceiver, whose callbacks cache telephony state in fields and redraw icons from it.
 * Signal-strength callbacks store the new strength before calling updateDataNetType and
 * updatePhoneSignal, which read those cached fields along with the service and data-connection
 * state. Other callers push TV signal, Wi-Fi, airplane mode and notification blinking through
 * public setters, switch content with show(mode), and call destroy to unregister everything and
 * drop the singleton.
 */
package com.android.mobiletv.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.flex;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mobiletv.app.R;
import com.android.mobiletv.app.common.IUIViewStub;
import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.dialog.DialogUtil;
import com.android.mobiletv.app.manager.BatteryLimitManager;
import com.android.mobiletv.app.manager.DBChannelManager;
import com.android.mobiletv.app.manager.DBProgramManager;
import com.android.mobiletv.app.manager.ScreenManager;
import com.android.mobiletv.app.preferences.MTVPreferences;
import com.android.mobiletv.app.provider.DBChannel;
import com.android.mobiletv.app.provider.DBProgram;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ViewSystemIndicator implements IUIViewStub, View.OnClickListener {
    private static int mBatteryStep = 1;

    static final String TAG = "INDICATOR";

    public static final int STEP_ZERO = 0;
    public static final int STEP_ONE = 1;
    public static final int STEP_TWO = 2;
    public static final int STEP_THREE = 3;
    public static final int STEP_FOUR = 4;
    public static final int STEP_FIVE = 5;
    public static final int STEP_SIX = 6;
    public static final int SCALE = STEP_SIX;
    public static final int LOWBATTERY = 0;
    public static final int FULL_CHARGING = 99;
    public static final int ERROR = -1;
    
    /**
     * Maps a TV signal quality value to an index in RSRC_SIGNAL_QUALITY. Values 0 to 5 pass
     * through, and 6, 7 and 8 all clamp to 5, so setSignalQuality accepts only 0 to 8.
     */
    private static final int[] SQ_LUT = {
        0, 1, 2, 3, 4, 5, 5, 5, 5
    };

    /**
     * Shared by getInstance and show(int); destroy sets it back to null so the next getInstance
     * builds a fresh strip.
     */
    private static ViewSystemIndicator sInstance = null;

    /**
     * Index 0 is the no-signal image, which the constructor shows until setSignalQuality first
     * runs; indexes 1 to 5 are reached through SQ_LUT.
     */
    private int[] RSRC_SIGNAL_QUALITY = {
            R.drawable.tv_signal_no,
            R.drawable.tv_signal_0,
            R.drawable.tv_signal_1,
            R.drawable.tv_signal_2,
            R.drawable.tv_signal_3,
            R.drawable.tv_signal_4
    };

    /**
     * Each five-entry phone-signal table is indexed by the SignalStrength level read in
     * updatePhoneSignal, so that level must be 0 to 4. Slot 0 uses W1 or G1 on dual-SIM builds and
     * 3G or 2G otherwise, while slot 1 uses G2.
     */
    private int[] RSRC_SIM1_WSIGNAL_QUALITY = {
            R.drawable.stat_sys_signal_w1_0_fully,
            R.drawable.stat_sys_signal_w1_1_fully,
            R.drawable.stat_sys_signal_w1_2_fully,
            R.drawable.stat_sys_signal_w1_3_fully,
            R.drawable.stat_sys_signal_w1_4_fully
    };

    private int[] RSRC_SIM1_GSIGNAL_QUALITY = {
            R.drawable.stat_sys_signal_g1_0_fully,
            R.drawable.stat_sys_signal_g1_1_fully,
            R.drawable.stat_sys_signal_g1_2_fully,
            R.drawable.stat_sys_signal_g1_3_fully,
            R.drawable.stat_sys_signal_g1_4_fully
    };

    private int[] RSRC_SIM2_GSIGNAL_QUALITY = {
            R.drawable.stat_sys_signal_g2_0_fully,
            R.drawable.stat_sys_signal_g2_1_fully,
            R.drawable.stat_sys_signal_g2_2_fully,
            R.drawable.stat_sys_signal_g2_3_fully,
            R.drawable.stat_sys_signal_g2_4_fully
    };

    private int[] RSRC_SINGLE_2GSIGNAL_QUALITY = {
            R.drawable.stat_sys_signal_2g_0_fully,
            R.drawable.stat_sys_signal_2g_1_fully,
            R.drawable.stat_sys_signal_2g_2_fully,
            R.drawable.stat_sys_signal_2g_3_fully,
            R.drawable.stat_sys_signal_2g_4_fully
    };

    private int[] RSRC_SINGLE_3GSIGNAL_QUALITY = {
            R.drawable.stat_sys_signal_3g_0_fully,
            R.drawable.stat_sys_signal_3g_1_fully,
            R.drawable.stat_sys_signal_3g_2_fully,
            R.drawable.stat_sys_signal_3g_3_fully,
            R.drawable.stat_sys_signal_3g_4_fully
    };

    private int[] RSRC_BATTERY = {
            R.drawable.stat_sys_battery_0,
            R.drawable.stat_sys_battery_15,
            R.drawable.stat_sys_battery_28,
            R.drawable.stat_sys_battery_43,
            R.drawable.stat_sys_battery_57,
            R.drawable.stat_sys_battery_71,
            R.drawable.stat_sys_battery_85,
            R.drawable.stat_sys_battery_100
    };

    private int[] RSRC_CHARGE_BATTERY = {
            R.drawable.stat_sys_battery_charge_anim0,
            R.drawable.stat_sys_battery_charge_anim15,
            R.drawable.stat_sys_battery_charge_anim28,
            R.drawable.stat_sys_battery_charge_anim43,
            R.drawable.stat_sys_battery_charge_anim57,
            R.drawable.stat_sys_battery_charge_anim71,
            R.drawable.stat_sys_battery_charge_anim85,
            R.drawable.stat_sys_battery_charge_anim100
    };
    
    /**
     * The order must match the DataType ids, because updateDataNetType indexes this array with
     * getTypeId: 1X is 0 and H is 5.
     */
    private int[] RSRC_DATA_TYPE = {
            R.drawable.stat_sys_data_fully_connected_1x,
            R.drawable.stat_sys_data_fully_connected_3g,
            R.drawable.stat_sys_data_fully_connected_4g,
            R.drawable.stat_sys_data_fully_connected_e,
            R.drawable.stat_sys_data_fully_connected_g,
            R.drawable.stat_sys_data_fully_connected_h
    };
    
    /**
     * Only ever set to true, by the receiver; batteryHandle reads it and then draws the plain
     * battery instead of the charging one.
     */
    private boolean mBatteryOverTemperature = false;
    private final String BATTER_OVER_TEMPERATURE = "mediatek.intent.action.BATTER_OVER_TEMPERATURE";

    /**
     * mActivity and mContext are the same object, taken from ScreenManager at construction; both
     * stay null if no activity was available then.
     */
    Activity mActivity = null;
    Context mContext = null;

    private View mStub = null;
    private ImageView mTvMessage = null;
    private ImageView mTvMessage_blank = null;

    private ImageView mSignalImage = null;
    private ImageView mBatteryImage = null;

    private ImageView mphoneSignalImage1 = null;
    private ImageView mphoneNoSignalImage1 = null;
    private ImageView mphoneRoamingImage1 = null;
    
    private ImageView mphoneSignalImage2 = null;
    private ImageView mphoneNoSignalImage2 = null;
    private ImageView mphoneRoamingImage2 = null;
    
    private RelativeLayout mphoneSim1DataLayout = null;
    private ImageView mphoneDataType1 = null;
    private ImageView mphoneDataConnected1 = null;
    
    private RelativeLayout mphoneSim2DataLayout = null;
    private ImageView mphoneDataType2 = null;
    private ImageView mphoneDataConnected2 = null;

    private LinearLayout mAllSignalLayout = null;
    private ImageView mAirPlaneMode = null;

    private TextView mTimeInfo = null;
    private ImageView mFavoriteIcon = null;
    private ImageView mReplayIcon = null;

    private TextView mFileName = null;

    private RelativeLayout mWifiLayout = null;
    private ImageView mWifiSignalIcon = null;
    private ImageView mWifiDataIcon = null;

    private int airplane_mode = 0;
    /**
     * Set to true only after the reflective expand call in onClick returns without throwing.
     */
    public boolean mExpandedStatusBar = false;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * singleton. The blink runnable runs there and touches views, so construction belongs on the
     * UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Blink state for mshowNotificationIcon: 0 to 9 are blink steps, 10 ends a burst, and -1 means
     * the steady phase comes next.
     */
    private int noti_counter = 0;
    /**
     * Non-null while the battery limit dialog is open. batteryHandle opens a dialog only when this
     * is null, and the dialog buttons set it back to null.
     */
    private AlertDialog BatteryLimitDialog = null;

    private TextView   mSim1 = null;
    private TextView   mSim1Type = null;
    private TextView   mSim1Signal = null;
    private TextView   mSim1State = null;

    private TextView   mSim2 = null;
    private TextView   mSim2Type = null;
    private TextView   mSim2Signal = null;
    private TextView   mSim2State = null;
    
    /**
     * Starts empty and is filled with actions by RegisterBroadcastReceiver.
     */
    IntentFilter mfilter = new IntentFilter();

    /**
     * The slot-0 fields and the Gemini fields below hold the last values delivered by the two
     * listeners. Each listener writes only its own group, and updateDataNetType and
     * updatePhoneSignal pick a group by slot id.
     */
    private TelephonyManager mPhone = null;
    private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;
    private ServiceState mServiceState = null;
    private int mDataActivity = TelephonyManager.DATA_ACTIVITY_NONE;
    private int mDataNetType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private int mDataState = TelephonyManager.DATA_DISCONNECTED;
    private SignalStrength mSignalStrength = null;

    private int mDataActivityGemini = TelephonyManager.DATA_ACTIVITY_NONE;
    private int mDataNetTypeGemini = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private int mDataStateGemini = TelephonyManager.DATA_DISCONNECTED;
    private SignalStrength mSignalStrengthGemini = null;
    private ServiceState mServiceStateGemini = null;
    
    private NetworkType mDataNetType3G = null, mDataNetType3GGemini = null;
    
    private boolean mHsdpaIndicatorSwitch = false;
    
    private TextView   mCurrentCHText = null;
    private TextView   mCurrentProgramText = null;
    private int mTestCount = 0;
    /**
     * Registered on the application context by RegisterBroadcastReceiver. Only the battery,
     * over-temperature and time-tick actions change state or views; every other registered action
     * is only logged.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "onReceive, intent action is " + action);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the last battery
            // state as soon as it is registered and the icon is drawn without waiting for the next
            // change.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                Log.d(TAG, "ACTION_BATTERY_CHANGED");
                batteryHandle(intent);
            } else if (intent.getAction().equals(BATTER_OVER_TEMPERATURE)) {
                mBatteryOverTemperature = true;
            } else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                setTime();
            } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                Log.d(TAG, "ACTION_SIM_STATE_CHANGED");
                intent.getIntExtra("simId", 0);

            } else if (action.equals("android.provider.Telephony.SPN_STRINGS_UPDATED")) {
                Log.d(TAG, "SPN_STRINGS_UPDATED_ACTION");
                intent.getIntExtra("simId", 0);

            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")
                    || action.equals("android.net.conn.INET_CONDITION_ACTION")) {
                Log.d(TAG, "CONNECTIVITY_ACTION || INET_CONDITION_ACTION");
            } else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                Log.d(TAG, "ACTION_CONFIGURATION_CHANGED");
            } else if (action.equals("android.intent.action.SIM_SETTING_INFO_CHANGED")) {
        	Log.d(TAG, "SIM_SETTINGS_INFO_CHANGED");
            } else if (action.equals("android.intent.action.SIM_INDICATOR_STATE_CHANGED")) {
                Log.d(TAG, "ACTION_SIM_INDICATOR_STATE_CHANGED");
                intent.getIntExtra("slotId", -1);
            } else if (action.equals("android.intent.action.SIM_INSERTED_STATUS")) {
                Log.d(TAG, "ACTION_SIM_INSERTED_STATUS");
            } else if (action.equals("android.intent.action.SIM_INFO_UPDATE") ){
        	Log.d(TAG, "onReceive from TelephonyIntents.ACTION_SIM_INFO_UPDATE");
            } else if (action.equals("android.intent.action.ACTION_SHUTDOWN_IPO")) {
                Log.d(TAG, "onReceive from android.intent.action.ACTION_SHUTDOWN_IPO");
            }

        }
    };

    /**
     * Each id indexes RSRC_DATA_TYPE, so any new value needs a drawable at the same position in
     * that array.
     */
    public enum DataType {
        Type_1X(0),
        Type_3G(1),
        Type_4G(2),
        Type_E(3),
        Type_G(4),
        Type_H(5);
        
        private int mTypeId = 0;
        
        DataType(int id) {
            mTypeId = id;
        }
        
        public int getTypeId() {
            return mTypeId;
        }
    };
    
    /**
     * updateDataNetType stores one of these for each slot, in mDataNetType3G and
     * mDataNetType3GGemini.
     */
    public enum NetworkType {
        Type_G(0),
        Type_3G(1),
        Type_1X(2),
        Type_1X3G(3);
        
        private int mTypeId = 0;
        
        NetworkType(int id) {
            mTypeId = id;
        }
        
        public int getTypeId() {
            return mTypeId;
        }
    };
    
    /**
     * Listener for slot 0, registered in the constructor for signal strength, service state, data
     * connection, data activity and call state.
     */
    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "PhoneStateListener:onSignalStrengthsChanged, sim1 before.");
            Log.d(TAG, "PhoneStateListener:onSignalStrengthsChanged, signalStrength="
                    + signalStrength.getLevel());
            // Stored before the redraw calls, because updatePhoneSignal reads this field.
            mSignalStrength = signalStrength;
            Log.d(TAG, "sim1 signal level = " + mSignalStrength.getLevel());
            updateDataNetType(0);
            updatePhoneSignal(0);
            Log.d(TAG, "PhoneStateListener:onSignalStrengthsChanged, sim1 after.");
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            Log.d(TAG, "PhoneStateListener:onServiceStateChanged, sim1 before.");
            Log.d(TAG, "PhoneStateListener:onServiceStateChanged, state=" + state.getState());
            // The network type is read again from TelephonyManager.getDefault here, so the data
            // icon shows the type current at this service change. The signal icon is not redrawn
            // here; it changes on the next signal-strength callback.
            mServiceState = state;
            TelephonyManager mTelephonyManager = TelephonyManager.getDefault();
            mDataNetType = mTelephonyManager.getNetworkType();
            updateDataNetType(0);

            Log.d(TAG, "PhoneStateListener:onServiceStateChanged sim1 mDataNetType= " + mDataNetType);
            Log.d(TAG, "PhoneStateListener:onServiceStateChanged, sim1 after.");
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(TAG, "PhoneStateListener:onCallStateChanged, sim1 before.");

            Log.d(TAG, "PhoneStateListener:onCallStateChanged, state=" + state);

            // Call state only triggers a redraw of the data-type icon from the cached values; the
            // state argument is not stored.
            updateDataNetType(0);
            Log.d(TAG, "PhoneStateListener:onCallStateChanged, sim1 after.");
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            Log.d(TAG, "PhoneStateListener:onDataConnectionStateChanged, sim1 before.");

            Log.d(TAG, "PhoneStateListener:onDataConnectionStateChanged, state=" + state + " type="
                    + networkType);
            // Both values are cached before the redraw. updateDataNetType reads mDataState to
            // decide whether the data layout is visible, and mDataNetType to choose the icon.
            mDataState = state;
            mDataNetType = networkType;

            updateDataNetType(0);
            Log.d(TAG, "PhoneStateListener:onDataConnectionStateChanged, sim1 after.");
        }

        @Override
        public void onDataActivity(int direction) {
            Log.d(TAG, "PhoneStateListener:onDataActivity, sim1 before.");

            Log.d(TAG, "PhoneStateListener:onDataActivity, direction=" + direction);
            // Only cached; no icon is redrawn for data activity.
            mDataActivity = direction;
            Log.d(TAG, "PhoneStateListener:onDataActivity, sim1 after.");
        }
    };

    /**
     * Listener for slot 1, registered only when flex.support_DualSim() returns true. It mirrors
     * the slot-0 listener but writes the Gemini fields and asks TelephonyManager for the network
     * type of slot 1.
     */
    PhoneStateListener mPhoneStateListenerGemini = new PhoneStateListener() {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "PhoneStateListener:onSignalStrengthsChanged, sim2 before.");

            Log.d(TAG, "PhoneStateListener:onSignalStrengthsChanged, signalStrength="
                    + signalStrength.getLevel());
            // Must be set before updatePhoneSignal(1), which reads it for the slot-1 level.
            mSignalStrengthGemini = signalStrength;
            
            updateDataNetType(1);
            updatePhoneSignal(1);
            Log.d(TAG, "sim2 signal level = " + mSignalStrengthGemini.getGsmLevel());
            Log.d(TAG, "PhoneStateListener:onSignalStrengthsChanged, sim2 after.");
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            Log.d(TAG, "PhoneStateListener:onServiceStateChanged, sim2 before.");

            Log.d(TAG, "PhoneStateListener:onServiceStateChanged, state=" + state.getState());
            mServiceStateGemini = state;
            TelephonyManager mTelephonyManager = TelephonyManager.getDefault();
            mDataNetTypeGemini = mTelephonyManager.getNetworkType(1);
            updateDataNetType(1);
            Log.d(TAG, "PhoneStateListener:onServiceStateChanged sim2 mDataNetTypeGemini= "
                    + mDataNetTypeGemini);
            Log.d(TAG, "PhoneStateListener:onServiceStateChanged, sim2 after.");
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(TAG, "PhoneStateListener:onCallStateChanged, sim2 before.");

            Log.d(TAG, "PhoneStateListener:onCallStateChanged, state=" + state);
            updateDataNetType(1);
            Log.d(TAG, "PhoneStateListener:onCallStateChanged, sim2 after.");
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            Log.d(TAG, "PhoneStateListener:onDataConnectionStateChanged, sim2 before.");

            Log.d(TAG, "PhoneStateListener:onDataConnectionStateChanged, state=" + state + " type="
                    + networkType);
            mDataStateGemini = state;
            mDataNetTypeGemini = networkType;
            updateDataNetType(1);
            Log.d(TAG, "PhoneStateListener:onDataConnectionStateChanged, sim2 after.");
        }

        @Override
        public void onDataActivity(int direction) {
            Log.d(TAG, "PhoneStateListener:onDataActivity, sim2 before.");
            Log.d(TAG, "PhoneStateListener:onDataActivity, direction=" + direction);
            mDataActivityGemini = direction;
            Log.d(TAG, "PhoneStateListener:onDataActivity, sim2 after.");
        }
    };

    /**
     * Builds the indicator on the first call and returns that same object until destroy clears
     * sInstance. The first call must come after ScreenManager holds the activity whose layout
     * contains indicator_stub.
     */
    public static ViewSystemIndicator getInstance() {
    	Trace.d("ViewSystemIndicator getInstance"+"  NMI ISDB-T MobileTV - Norvale release E_040");
        if (sInstance == null)
            sInstance = new ViewSystemIndicator();
        return sInstance;
    }
    
    /**
     * Inflates the strip, caches every view, and draws the default signal and battery images. It
     * then hides the data and test layouts, reads the current network types, starts the listeners
     * and the receiver, and draws the time. The strip starts INVISIBLE and appears only through
     * show.
     */
    private ViewSystemIndicator() {
        Trace.d("ViewSystemIndicator !");
        mActivity = ScreenManager.getInstance().getActivity();
        mContext = mActivity;
        
        // With no activity, or one that is finishing, every view field stays null. setWifiIcon,
        // hide and updatePhoneSignal check for that, but most other methods dereference the
        // views directly.
        if (mActivity == null || mActivity.isFinishing())
            return;
        
        // inflate replaces the ViewStub in the hierarchy with the inflated layout and returns its
        // root, so every later lookup goes through mStub.
        mStub = ((ViewStub)mActivity.findViewById(R.id.indicator_stub)).inflate();
        
        mTvMessage = (ImageView) mStub.findViewById(R.id.tvMessage);
        mTvMessage_blank = (ImageView) mStub.findViewById(R.id.tvMessage_blank);
        mSignalImage = (ImageView) mStub.findViewById(R.id.rssiStatus);
        mBatteryImage = (ImageView) mStub.findViewById(R.id.batteryStatus);
        
        mphoneSignalImage1 = (ImageView) mStub.findViewById(R.id.signalStatus1);
        mphoneNoSignalImage1 = (ImageView) mStub.findViewById(R.id.No_signalStatus1);
        
        mphoneSignalImage2 = (ImageView) mStub.findViewById(R.id.signalStatus2);
        mphoneNoSignalImage2 = (ImageView) mStub.findViewById(R.id.No_signalStatus2);
        
        mphoneSim1DataLayout = (RelativeLayout) mStub.findViewById(R.id.sim1_data_layout);
        mphoneSim1DataLayout.setVisibility(View.GONE);
        mphoneDataType1 = (ImageView) mStub.findViewById(R.id.sim1_data_type);
        mphoneDataConnected1 = (ImageView) mStub.findViewById(R.id.sim1_data_connected);
        
        mphoneSim2DataLayout = (RelativeLayout) mStub.findViewById(R.id.sim2_data_layout);
        mphoneSim2DataLayout.setVisibility(View.GONE);
        mphoneDataType2 = (ImageView) mStub.findViewById(R.id.sim2_data_type);
        mphoneDataConnected2 = (ImageView) mStub.findViewById(R.id.sim2_data_connected);
        
        mAllSignalLayout = (LinearLayout) mStub.findViewById(R.id.signal_layout);
        mAirPlaneMode = (ImageView) mStub.findViewById(R.id.airplanemodeStatus);
        mTimeInfo = (TextView) mStub.findViewById(R.id.timeText);
        mFavoriteIcon = (ImageView) mStub.findViewById(R.id.favorite_icon);
        mCurrentCHText = (TextView) mStub.findViewById(R.id.current_ch_number);
        mCurrentProgramText = (TextView) mStub.findViewById(R.id.current_program);
        mReplayIcon = (ImageView) mStub.findViewById(R.id.replay_icon);
        mFileName = (TextView) mStub.findViewById(R.id.current_filename);
        
        mWifiLayout = (RelativeLayout) mStub.findViewById(R.id.wifi_layout);
        mWifiSignalIcon = (ImageView) mStub.findViewById(R.id.wifiSignal);
        mWifiDataIcon = (ImageView) mStub.findViewById(R.id.wifiData);
        
        mSignalImage.setBackgroundResource(RSRC_SIGNAL_QUALITY[0]);
        mBatteryImage.setBackgroundResource(R.drawable.stat_sys_battery_unknown);

        mphoneSignalImage1.setBackgroundResource(R.drawable.stat_sys_signal_w1_0_fully);
        mphoneSignalImage2.setBackgroundResource(R.drawable.stat_sys_signal_g2_0_fully);

        mStub.findViewById(R.id.test_layout).setVisibility(View.GONE);
        
        mSim1    = (TextView) mStub.findViewById(R.id.sim1_value);
        mSim1Type    = (TextView) mStub.findViewById(R.id.sim1Type_value);
        mSim1Signal    = (TextView) mStub.findViewById(R.id.sim1Signal_value) ;
        mSim1State    = (TextView) mStub.findViewById(R.id.sim1State_value) ;
        
        mSim2    = (TextView) mStub.findViewById(R.id.sim2_value);
        mSim2Type    = (TextView) mStub.findViewById(R.id.sim2Type_value);
        mSim2Signal    = (TextView) mStub.findViewById(R.id.sim2Signal_value) ;
        mSim2State    = (TextView) mStub.findViewById(R.id.sim2State_value) ;
        
        mTvMessage.setOnClickListener(this);
        mStub.setVisibility(View.INVISIBLE);
        
        // Seeds the network type of both slots before the listeners start, so the first
        // updateDataNetType call for a slot has a type even if no data-connection callback has
        // arrived yet.
        TelephonyManager mTelephonyManager = TelephonyManager.getDefault();
        mDataNetType = mTelephonyManager.getNetworkType();
        mDataNetTypeGemini = mTelephonyManager.getNetworkType(1);
        
        mPhone = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        mPhone.listen(mPhoneStateListener, (PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CALL_STATE));
        // The slot-1 listener and its indicator views are enabled only when flex.support_DualSim()
        // returns true. Otherwise the slot-1 layout is GONE and no slot-1 callbacks arrive.
        if (flex.support_DualSim()) {
            mPhone.listen(mPhoneStateListenerGemini,
                    (PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                            | PhoneStateListener.LISTEN_SERVICE_STATE
                            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                            | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CALL_STATE));
            mStub.findViewById(R.id.sim2_indicator_layout).setVisibility(View.VISIBLE);
        } else {
        				mStub.findViewById(R.id.sim2_indicator_layout).setVisibility(View.GONE);
        }
        
        
        RegisterBroadcastReceiver();
        setTime();
    }

   

    /**
     * Returns false when no service state has arrived yet for the slot, or when it reports out of
     * service or powered off. Any other state, such as in service or emergency only, counts as
     * service. Slot 0 reads the slot-0 state, and any other id reads the Gemini state.
     */
    private boolean hasService(int slotId) {
        boolean ret = false;
        
        ServiceState tempServiceState = (slotId == 0 ? mServiceState : mServiceStateGemini);
        
        if (tempServiceState != null) {
            switch (tempServiceState.getState()) {
                case ServiceState.STATE_OUT_OF_SERVICE:
                case ServiceState.STATE_POWER_OFF:
                    ret = false;
                    break;
                default:
                    ret = true;
            }
        }
        
        return ret;
    }
    
    
    /**
     * True only when a strength has been received for the slot and it reports a non-GSM network.
     * Any slot id other than 0 reads the Gemini strength.
     */
    private boolean isCdma(int slotId) {
    	SignalStrength tempSignalStrength = (slotId == 0 ? mSignalStrength : mSignalStrengthGemini);
    	
        return (tempSignalStrength != null) && !tempSignalStrength.isGsm();
    }



    /**
     * Counts only GPRS and EDGE as GSM, so UMTS, HSPA, LTE, CDMA and unknown types return false
     * and send updatePhoneSignal to the getLevel-based tables. Slot 0 uses the plain
     * getNetworkType, and other slots use the per-slot overload.
     */
    private boolean isGSM(int simId) {

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        int type = (simId == 0 ? tm.getNetworkType() : tm.getNetworkType(simId));
        if (type == TelephonyManager.NETWORK_TYPE_GPRS
                || type == TelephonyManager.NETWORK_TYPE_EDGE) {
            return true;
        }
        return false;
    }

    /**
     * Restarts the blink cycle from step 0. Pending posts are removed first so two cycles cannot
     * run at once.
     */
    public void showNotiIcon() {
        noti_counter = 0;
        mHandler.removeCallbacks(mshowNotificationIcon);
        mHandler.post(mshowNotificationIcon);
    }

    /**
     * Callbacks are removed before the views change, so a pending post cannot make the icon
     * visible again.
     */
    public void hideNoti_Icon() {
        mHandler.removeCallbacks(mshowNotificationIcon);
        noti_counter = 0;
        mTvMessage.setVisibility(View.GONE);
        mTvMessage_blank.setVisibility(View.VISIBLE);
    }

    /**
     * Steps 0 to 9 run 500 ms apart, showing the icon on even steps and the blank on odd ones, so
     * the icon blinks five times in five seconds and ends on the blank. Step 10 sets the counter
     * to -1 and waits another 500 ms. At -1 the icon shows steadily for 30 seconds and the counter
     * resets to 0, so the cycle repeats until hideNoti_Icon or destroy removes the callback.
     */
    private Runnable mshowNotificationIcon = new Runnable() {
        @Override
        public void run() {
            if (noti_counter < 0) { // Show 30 seconds
                mTvMessage.setVisibility(View.VISIBLE);
                mTvMessage_blank.setVisibility(View.GONE);
                mHandler.postDelayed(mshowNotificationIcon, 30 * 1000);
                noti_counter = 0;
            } else if (noti_counter < 10) { // Blink 5 times
                if (noti_counter % 2 == 0) {
                    mTvMessage.setVisibility(View.VISIBLE);
                    mTvMessage_blank.setVisibility(View.GONE);
                } else {
                    mTvMessage.setVisibility(View.GONE);
                    mTvMessage_blank.setVisibility(View.VISIBLE);
                }
                mHandler.postDelayed(mshowNotificationIcon, 500);
                noti_counter++;
            } else {
                noti_counter = -1;
                mHandler.postDelayed(mshowNotificationIcon, 500);
            }
        }
    };

    @Override
    public void onClick(View v) {

        // Only the notification icon is wired to this listener. Clicking it leaves fullscreen and
        // opens the notification panel, and on success the blinking stops.
        switch (v.getId()) {
            case R.id.tvMessage: {

                try {
                    WindowManager.LayoutParams attrs = mActivity.getWindow()
                            .getAttributes();
                    // The flag is added to the window attributes before the panel expands, so the
                    // status bar can be drawn over an activity running fullscreen.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                    mActivity.getWindow().setAttributes(attrs);

                    Object service = null;
                    Class<?> statusbarManager = null;
                    Method expand = null;
                    // StatusBarManager.expandNotificationsPanel (expand before Android 4.2) is reached
                    // by reflection because it is not public API. Any failure lands in the catch
                    // block, so mExpandedStatusBar stays false and the icon keeps blinking.
                    service = mActivity.getSystemService("statusbar");
                    statusbarManager = Class
                            .forName("android.app.StatusBarManager");
                    expand = statusbarManager.getMethod("expandNotificationsPanel");
                    expand.invoke(service);

                    mExpandedStatusBar = true;
                    hideNoti_Icon();
                } catch (Exception e) {
                    Trace.e("StatusBar cannot load check android manifest");
                }
            }
                break;
        } // end of switch
    } // end of onClick

    /**
     * Both resource ids come from the caller and are applied as backgrounds; when Wi-Fi is off the
     * layout is GONE and the ids are ignored. The null checks let this run even when the
     * constructor returned before finding the views.
     */
    public void setWifiIcon(boolean enableWifi, int iconID, int activeIconID) {
        if (enableWifi) {
            if (mWifiLayout != null) {
                mWifiLayout.setVisibility(View.VISIBLE);
                if (mWifiSignalIcon != null) {
                    mWifiSignalIcon.setBackgroundResource(iconID);
                }
                if (mWifiDataIcon != null) {
                    mWifiDataIcon.setBackgroundResource(activeIconID);
                }
            }
        } else {
            if (mWifiLayout != null) {
                mWifiLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks a pattern from the locale's country and the 24-hour setting. At 14:05, Brazil shows
     * 14h05 or 2h05 and other countries show 14:05 or 2:05. Neither 12-hour form shows an AM/PM
     * marker. Called at construction and on every ACTION_TIME_TICK.
     */
    public void setTime() {
        boolean is24format = DateFormat.is24HourFormat(mActivity);
        Calendar calendar = Calendar.getInstance();
        calendar.get(Calendar.AM_PM);
        SimpleDateFormat dateFormat = null;

        Configuration config = mActivity.getResources().getConfiguration();
        Locale systemLocale = config.locale;
        Trace.d("setTime " + systemLocale.getCountry());

        if (systemLocale.getCountry().equals("BR")) {
            if (is24format) {
                dateFormat = new SimpleDateFormat("H'h'mm");
            } else {
                dateFormat = new SimpleDateFormat("h'h'mm");
            }
        } else {
            if (is24format) {
                dateFormat = new SimpleDateFormat("H:mm");
            } else {
                dateFormat = new SimpleDateFormat("h:mm");
            }
        }

        String currentTime = dateFormat.format(calendar.getTime());
        mTimeInfo.setText(currentTime);
    }
    
    /**
     * Reads the last channel stored in MTVPreferences and fills the channel line, favorite star
     * and program name. With no matching channel, the three views become INVISIBLE and keep their
     * space.
     */
    private void setChannelInfo() {
        DBChannel currentChannel = null;
        
        currentChannel = DBChannelManager.find(mActivity, MTVPreferences
                .getInstance().getLastChannel());
        
        if (currentChannel == null) {
            mFavoriteIcon.setVisibility(View.INVISIBLE);
            mCurrentCHText.setVisibility(View.INVISIBLE);
            mCurrentProgramText.setVisibility(View.INVISIBLE);
            
            return;
        } else {
            mFavoriteIcon.setVisibility(View.VISIBLE);
            mCurrentCHText.setVisibility(View.VISIBLE);
            mCurrentProgramText.setVisibility(View.VISIBLE);
        }
        
        // Channel 21 of service type 1 named News gives [DTV Ch.21 News]. Any other service type
        // drops the name, so the same number gives [ATV Ch.21].
        String chInfo = "[";
        // service type 1: digital channel
        if (currentChannel.mServiceType == 1) {
            chInfo += "DTV Ch.";
            chInfo += String.valueOf(currentChannel.mVirtualNum);
            chInfo += " " + currentChannel.mChannelName.trim() + "]";
        } else {
            chInfo += "ATV Ch.";
            chInfo += String.valueOf(currentChannel.mVirtualNum) + "]";
        }
        mCurrentCHText.setText(chInfo);
        
        if (currentChannel.mFavorite == 1) {
            mFavoriteIcon.setBackgroundResource(R.drawable.btn_icon_favorites_small_on);
        } else {
            mFavoriteIcon.setBackgroundResource(R.drawable.btn_icon_favorites_small_off);
        }
        
        // The program is looked up by the channel's physical number at the current time in
        // milliseconds. With no match the text is cleared, so an earlier program name is not left
        // on screen.
        DBProgram currentProgram = DBProgramManager
                .getCurrentProgram(mActivity, currentChannel.mPhysicalNum, (new Date()).getTime());
        
        if (currentProgram != null) {
            mCurrentProgramText.setText(currentProgram.mPgmName.trim());
        } else {
            mCurrentProgramText.setText("");
        }
    }
    
    /**
     * Redraws the phone-signal and roaming images for slot 0 or 1; any other value does nothing.
     * It returns early when the constructor left the views null. When the slot has service, its
     * cached strength must already be set, which both listeners do before calling this.
     */
    public void updatePhoneSignal(int phoneSimNumber) {
        if (mphoneSignalImage1 == null ||
                mphoneSignalImage2 == null ||
                mphoneNoSignalImage1 == null ||
                mphoneNoSignalImage2 == null ||
                mActivity == null)
            return;

        if (phoneSimNumber == 0) {

            if (hasService(phoneSimNumber)) {
                int signalIconID ;
                int signalLevel =0;
                // A GPRS or EDGE type takes getGsmLevel and the G1 or 2G table; any other type
                // takes the overall getLevel and the W1 or 3G table. The first of each pair
                // applies on dual-SIM builds.
                if (flex.support_DualSim()) {
                    if (!isGSM(phoneSimNumber)) {
                        signalLevel = mSignalStrength.getLevel();
                        signalIconID = RSRC_SIM1_WSIGNAL_QUALITY[signalLevel];
                    } else {
                        signalLevel = mSignalStrength.getGsmLevel();
                        signalIconID = RSRC_SIM1_GSIGNAL_QUALITY[signalLevel];
                    }
                } else if (!isGSM(phoneSimNumber)) {
                    signalLevel = mSignalStrength.getLevel();
                    signalIconID = RSRC_SINGLE_3GSIGNAL_QUALITY[signalLevel];
                } else {
                    signalLevel = mSignalStrength.getGsmLevel();
                    signalIconID = RSRC_SINGLE_2GSIGNAL_QUALITY[signalLevel];
                }
                
                mphoneSignalImage1.setBackgroundDrawable(mActivity.getResources().getDrawable(signalIconID));
                // The roaming R image reuses the no-signal view. Clearing its background removes
                // the mark when the slot is not roaming.
                if (mPhone.isNetworkRoaming()) {
                    mphoneNoSignalImage1.setBackgroundDrawable(mActivity.getResources().getDrawable(
                            R.drawable.stat_sys_signal_r));
                } else {
                    mphoneNoSignalImage1.setBackgroundDrawable(null);
                }
            } else {
                // Without service the level is never read, so a strength that has not arrived yet
                // causes no harm on this path.
                if (flex.support_DualSim()) {
                    mphoneSignalImage1.setBackgroundDrawable(mActivity.getResources().getDrawable(
                            R.drawable.stat_sys_signal_null_1));
                } else {
                    mphoneSignalImage1.setBackgroundDrawable(mActivity.getResources().getDrawable(
                            R.drawable.stat_sys_signal_null));
                }
            }
        }
        
        else if (phoneSimNumber == 1) {
            // Slot 1 always uses the GSM level and the G2 table, whatever its network type.
            if (hasService(phoneSimNumber)) {
                int signalLevel =0;
                signalLevel = mSignalStrengthGemini.getGsmLevel();
                
                mphoneSignalImage2.setBackgroundDrawable(mActivity.getResources().getDrawable(
                        RSRC_SIM2_GSIGNAL_QUALITY[signalLevel]));
                
                if (mPhone.isNetworkRoaming(1)) {
                    mphoneNoSignalImage2.setBackgroundDrawable(mActivity.getResources().getDrawable(
                            R.drawable.stat_sys_signal_r));
                } else {
                    mphoneNoSignalImage2.setBackgroundDrawable(null);
                }
            } else {
                mphoneSignalImage2.setBackgroundDrawable(mActivity.getResources().getDrawable(
                        R.drawable.stat_sys_signal_null_2));
            }
        }
    }
    
    

    /**
     * scale is not used. level is passed to the charge drawable through setImageLevel, which
     * leaves the choice of image to the drawable.
     */
    private void chargingBattery(int level, int scale) {
        Trace.d("SetBatteryCharging!");
        mBatteryImage.setImageResource(R.drawable.stat_sys_battery_charge);
        mBatteryImage.setImageLevel(level);
    }

    /**
     * Same as chargingBattery but with the plain battery drawable; scale only appears in the log.
     */
    private void setBattery(int level, int scale) {
        Trace.d("setBatteryLevel (level = " + level + "   scale = " + scale + ") !!!");

        mBatteryImage.setImageResource(R.drawable.stat_sys_battery);
        mBatteryImage.setImageLevel(level);
    }

    /**
     * Handles ACTION_BATTERY_CHANGED: reads the battery info and updates the
     * battery icon, showing the battery limit dialog when needed.
     * 
     * @param intent
     */
    private void batteryHandle(Intent intent) {
        // The scale read is discarded, and the level is treated as a percentage where 100 means
        // full. Example: plugged in at 57 with no over-temperature flag gives the charge drawable
        // at level 57. The same at 100, or at any level after an over-temperature broadcast, gives
        // the plain drawable.
        intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int battLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int battery_icon = 0;

        boolean plugWire = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // A full battery counts as not charging even while plugged in.
        boolean fulled = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) == 100;
        battery_icon = ((plugWire && !fulled && !mBatteryOverTemperature) ? R.drawable.stat_sys_battery_charge
                : R.drawable.stat_sys_battery);
        Trace.d("BATTERY_STATUS (battLevel = " + battLevel + ") !"
                + BatteryLimitManager.getInstance().limitPercent);

        // The dialog appears only when a limit is enabled (batteryLimitOn == 1) and the level is
        // at or below the limit. The null check stops every later battery broadcast from stacking
        // another dialog while one is open. With a limit of 20, levels 20, 19 and below trigger it
        // and 21 does not.
        if (BatteryLimitManager.getInstance().batteryLimitOn == 1
                && BatteryLimitManager.getInstance().limitPercent >= battLevel && BatteryLimitDialog == null) {
            final int limit_value = BatteryLimitManager.getInstance().limitPercent;
            // Both buttons switch the limit off by zeroing the manager's fields and calling
            // setLimit with BATTERY_LIMIT_OFF. They then refresh ViewSettings and set
            // BatteryLimitDialog back to null. The Yes button also finishes the activity held by
            // ScreenManager.
            BatteryLimitDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.battery_limit)
                    .setMessage("\n" + mActivity.getString(R.string.batter_limited, limit_value) + "\n")
                            .setNegativeButton(mActivity.getResources().getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            BatteryLimitManager.getInstance().batteryLimitOn = 0;
                                            BatteryLimitManager.getInstance().limitPercent = 0;
                                            BatteryLimitManager.getInstance().setLimit(BatteryLimitManager.BATTERY_LIMIT_OFF);
                                            ViewSettings.getInstance().refreshView();
                                            dialog.dismiss();
                                            BatteryLimitDialog = null;
                                     }
                                    })
                            .setPositiveButton(
                                    mActivity.getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            BatteryLimitManager.getInstance().batteryLimitOn = 0;
                                            BatteryLimitManager.getInstance().limitPercent = 0;
                                            BatteryLimitManager.getInstance().setLimit(BatteryLimitManager.BATTERY_LIMIT_OFF);
                                            ViewSettings.getInstance().refreshView();
                                            dialog.dismiss();
                                            ScreenManager.getInstance().getActivity().finish();
                                            BatteryLimitDialog = null;
                                        }
                                    }).show();
            DialogUtil.setAudioControl(BatteryLimitDialog);
        }
        
        // The icon is updated on every battery broadcast, whether or not the dialog was opened.
        mBatteryImage.setImageResource(battery_icon);
        mBatteryImage.setImageLevel(battLevel);
        
    } // end of batteryHandle function

    /**
     * Only the value 1 means airplane mode: it hides the whole signal layout and shows the
     * airplane image. Any other value restores the signal layout.
     */
    public void setAirplaneMode(int airplane) {
        airplane_mode = airplane;
        if (airplane_mode == 1) {
            mAllSignalLayout.setVisibility(View.GONE);
            mAirPlaneMode.setVisibility(View.VISIBLE);
        } else {
            mAllSignalLayout.setVisibility(View.VISIBLE);
            mAirPlaneMode.setVisibility(View.GONE);
        }
    }

    /**
     * quality must be 0 to 8, the range of SQ_LUT; a value outside it throws
     * ArrayIndexOutOfBoundsException before any image changes. Example: 7 maps to index 5, the
     * last image.
     */
    public void setSignalQuality(int quality) {
        int sq = SQ_LUT[quality];
        mSignalImage.setBackgroundResource(RSRC_SIGNAL_QUALITY[sq]);
    }

    /**
     * Registers on the application context, and destroy unregisters from that same context. The
     * two must stay paired, because unregisterReceiver throws IllegalArgumentException for a
     * receiver not registered there.
     */
    private void RegisterBroadcastReceiver() {
        Trace.d("registerBroadcastReceiver !!!");
        mfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mfilter.addAction(BATTER_OVER_TEMPERATURE);
        mfilter.addAction(Intent.ACTION_TIME_TICK);
        mfilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        mfilter.addAction("android.provider.Telephony.SPN_STRINGS_UPDATED");
        mfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mfilter.addAction("android.net.conn.INET_CONDITION_ACTION");
        mfilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        mfilter.addAction("android.intent.action.SIM_SETTING_INFO_CHANGED");
        mfilter.addAction("android.intent.action.SIM_INDICATOR_STATE_CHANGED");
        mfilter.addAction("android.intent.action.SIM_INSERTED_STATUS");
        mfilter.addAction("android.intent.action.SIM_INFO_UPDATE");
        mfilter.addAction("android.intent.action.ACTION_SHUTDOWN_IPO");
        mActivity.getApplicationContext().registerReceiver(mReceiver, mfilter);

    }

    // Implemented IUIViewStub start
    @Override
    public void hide() {
        Trace.d("hideIndicator !!!");
        // The null check lets hide run even when the constructor returned before inflating the
        // strip.
        if (mStub != null)
            mStub.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        // The no-argument form shows the channel information line.
        show(INDICATOR_TRANSPARENT);
    }
    
    /**
     * Modes for show(int): TRANSPARENT shows channel info, NON_TRANSPARENT hides it but keeps its
     * space, and REPLAY swaps it for the file name and replay icon.
     */
    public static final int INDICATOR_NON_TRANSPARENT = 0;
    public static final int INDICATOR_TRANSPARENT = 1;
    public static final int INDICATOR_REPLAY = 2;

    public void show(int mode) {

        // When sInstance is null, as after destroy, this builds a new instance and returns. The
        // new strip stays INVISIBLE, so a later show call is needed to display it. An unknown mode
        // leaves the content as it was and only makes the strip visible.
        if (sInstance == null) {
            ViewSystemIndicator.sInstance = new ViewSystemIndicator();
        } else {
            if (mode == INDICATOR_TRANSPARENT) {
                setChannelInfo();
                mFileName.setVisibility(View.GONE);
                mReplayIcon.setVisibility(View.GONE);
            } else if (mode == INDICATOR_NON_TRANSPARENT) {
                mFavoriteIcon.setVisibility(View.INVISIBLE);
                mCurrentCHText.setVisibility(View.INVISIBLE);
                mCurrentProgramText.setVisibility(View.INVISIBLE);
                mFileName.setVisibility(View.GONE);
                mReplayIcon.setVisibility(View.GONE);
            }else if(mode == INDICATOR_REPLAY){
                // GONE frees the channel views' space, unlike the INVISIBLE used for
                // non-transparent mode. The file name text itself is not set here.
                mFavoriteIcon.setVisibility(View.GONE);
                mCurrentCHText.setVisibility(View.GONE);
                mCurrentProgramText.setVisibility(View.GONE);

                mFileName.setVisibility(View.VISIBLE);
                mReplayIcon.setVisibility(View.VISIBLE);
            }
            mStub.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void destroy() {

        // Undoes construction. The receiver is unregistered once, because mReceiver is set to null
        // and a second call skips it. Then blinking stops, both listeners get LISTEN_NONE, and
        // sInstance is cleared. The inflated views remain in the layout.
        if (mActivity != null && mReceiver != null) {
            mActivity.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mshowNotificationIcon);
        }

        if (mPhone != null) {
            mPhone.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhone.listen(mPhoneStateListenerGemini, PhoneStateListener.LISTEN_NONE);
        }

        if (sInstance != null) {
            sInstance = null;
        }

    }

    @Override
    public boolean isShow() {
        // isShown is true only when the strip and every ancestor are VISIBLE and attached to a
        // window.
        return mStub.isShown();

    }

    @Override
	public void onResume() {
	}

    @Override
	public void onPause() {
    }
    
    /**
     * True when a service state exists for the slot, its ERI icon index is not 1, and its icon
     * mode is 0 or 1; with no state it returns false. Slot 0 reads the slot-0 state, and any other
     * id reads the Gemini state.
     */
    boolean isCdmaEri(int slotId) {
        ServiceState tempServiceState = (slotId == 0 ? mServiceState : mServiceStateGemini);
        
        if (tempServiceState != null) {
            int iconIndex = tempServiceState.getCdmaEriIconIndex();
            if (iconIndex != 1) {
                int iconMode = tempServiceState.getCdmaEriIconMode();
                // ERI icon mode 0: normal, 1: flash
                if (iconMode == 0
                        || iconMode == 1) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Maps a slot's cached network type to a NetworkType, stored for that slot, and a DataType
     * whose id picks the data icon. The icon is set on every call, but its layout is visible only
     * while the slot has service and its cached data state is DATA_CONNECTED. Example: slot 0 on
     * HSPA with the switch on and data connected shows H; with data disconnected the layout is
     * hidden.
     */
    private final void updateDataNetType(int slotId) {
        int type = (slotId == 0 ? mDataNetType : mDataNetTypeGemini);
        NetworkType tempDataNetType3G = NetworkType.Type_G;
        DataType tempDataType = DataType.Type_G;
        // NetworkType only ever receives G, 1X, 1X3G or 3G here, and DataType receives any of its
        // six values. Unknown and GPRS keep both at G.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                tempDataNetType3G = NetworkType.Type_1X;
                tempDataType = DataType.Type_1X;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // fall through
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // fall through
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                tempDataNetType3G = NetworkType.Type_1X3G;
                tempDataType = DataType.Type_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                tempDataNetType3G = NetworkType.Type_3G;
                tempDataType = DataType.Type_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA: // fall through
            case TelephonyManager.NETWORK_TYPE_HSUPA: // fall through
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                tempDataNetType3G = NetworkType.Type_3G;
                // show the H icon only when the HSDPA indicator switch is on
                String data = flex.get_MainSimConfigValue("Network@FLEX_HSDPA_INDICATOR_SWITCH", "ON");
                // The value is compared regardless of case, so on and On also count, and the call
                // passes ON as the default. It is read again on every HSPA update, so a changed
                // setting applies at the next update.
                String upStr = data.toUpperCase();
                if ("ON".equals(upStr)) {
                    mHsdpaIndicatorSwitch = true;
                } else {
                    mHsdpaIndicatorSwitch = false;
                }
                if (mHsdpaIndicatorSwitch) {
                    tempDataType = DataType.Type_H;
                } else {
                    tempDataType = DataType.Type_3G;
                }
                break;
            // LTE and EDGE change only the data icon; their NetworkType stays G.
            case TelephonyManager.NETWORK_TYPE_LTE:
                tempDataType = DataType.Type_4G;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                tempDataType = DataType.Type_E;
                break;
            // Any type not listed above falls back to 3G for both the network type and the data
            // icon.
            default:
                tempDataNetType3G = NetworkType.Type_3G;
                tempDataType = DataType.Type_3G;
                break;
        }
        
        if (slotId == 0) {
            mDataNetType3G = tempDataNetType3G;
            mphoneDataType1.setBackgroundDrawable(mActivity.getResources().getDrawable(RSRC_DATA_TYPE[tempDataType.getTypeId()]));
            if (hasService(slotId) && (mDataState == TelephonyManager.DATA_CONNECTED)) {
                mphoneSim1DataLayout.setVisibility(View.VISIBLE);
            } else {
                mphoneSim1DataLayout.setVisibility(View.GONE);
            }
            
        } else {
            mDataNetType3GGemini = tempDataNetType3G;
            mphoneDataType2.setBackgroundDrawable(mActivity.getResources().getDrawable(RSRC_DATA_TYPE[tempDataType.getTypeId()]));
            if (hasService(slotId) && (mDataStateGemini == TelephonyManager.DATA_CONNECTED)) {
                mphoneSim2DataLayout.setVisibility(View.VISIBLE);
            } else {
                mphoneSim2DataLayout.setVisibility(View.GONE);
            }
            
        }
    }
}
