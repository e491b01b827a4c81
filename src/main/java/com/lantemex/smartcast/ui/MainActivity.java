/*
 * Shows the AirPlay receivers reported by MdnsClientService and mirrors the screen, with optional
 * microphone audio, to the receiver the user taps. A tap starts a rotating spinner on that row and
 * gets a MediaProjection grant, reusing a stored one or asking through the system dialog.
 * startScreenCapture then opens the AirPlay session and starts ScreenRecorder and, if enabled,
 * AudioRecorder, using flags kept in the "SmartCast" shared preferences. mServerInfo holds the
 * current target; the stop callbacks and failed starts clear it, and every state change refreshes
 * the list. While recording, stopping the activity binds and starts RecordListenerService, and
 * resuming releases it; a card flip switches between the server list and the option switches.
 */
package com.lantemex.smartcast.ui;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lantemex.smartcast.IAirplaySrvListener;
import com.lantemex.smartcast.R;
import com.lantemex.smartcast.airplay.AirplayClient;
import com.lantemex.smartcast.model.AirplayServerInfo;
import com.lantemex.smartcast.services.MdnsClientService;
import com.lantemex.smartcast.services.RecordListenerService;
import com.lantemex.smartcast.tasks.AudioRecorder;
import com.lantemex.smartcast.tasks.ScreenRecorder;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, IAirplaySrvListener {
    private static final String TAG = "MainActivity";
    /**
     * Request code for the screen-capture consent dialog; onActivityResult ignores results with
     * any other code.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    private AppleTVAdapter mListAdapter = null;
    /**
     * Backing list shared with mListAdapter; it is changed only inside runOnUiThread blocks, each
     * followed by notifyDataSetChanged.
     */
    private List<AirplayServerInfo> mServerList = new ArrayList<AirplayServerInfo>();
    private MdnsClientService mdnsClient = new MdnsClientService();
    private AirplayClient mAirplaySender;
    private ScreenRecorder mVideoRecorder;
    private AudioRecorder mAudioRecorder;
    /**
     * Current cast target, compared by reference with the tapped row's tag; null means nothing is
     * being cast or started.
     */
    private AirplayServerInfo mServerInfo;
    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    /**
     * mResultCode and mResultData together are the stored projection grant, kept across recreation
     * through onSaveInstanceState so later taps need not prompt again.
     */
    private int mResultCode;
    private Intent mResultData;
    private static final String STATE_RESULT_CODE = "result_code";
    private static final String STATE_RESULT_DATA = "result_data";
    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;
    private View mCardFrontLayout;
    private View mCardBackLayout;
    private ListView mListView;
    private ImageButton mConfigButton;
    private boolean mIsBackVisible = false;
    /**
     * Drives the loading spinner; it is cancelled when capture starts or fails, when consent is
     * refused, and in onStop.
     */
    private Timer mTimer = null;
    private TextView mWaitingIndic;
    private TextView mStopMirroring;
    private RecordListenerService listenerService;  // 声明一个service服务对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        mConfigButton = findViewById(R.id.configBtn);
        mCardBackLayout = findViewById(R.id.cast_options);
        mCardFrontLayout = findViewById(R.id.cast_mainui);

        // Load the animations
        mSetRightOut = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.out_animation);
        mSetLeftIn = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.in_animation);
        mCardBackLayout.setVisibility(View.INVISIBLE);

        // Camera distance is scaled by screen density, e.g. density 3.0 gives 24000; a larger
        // distance flattens the perspective while the card faces rotate.
        int distance = 8000;
        float scale = getResources().getDisplayMetrics().density * distance;
        mCardFrontLayout.setCameraDistance(scale);
        mCardBackLayout.setCameraDistance(scale);
        // Switch listeners are attached before setChecked, so a loaded value that differs from the
        // layout's default is written straight back to preferences through onCheckedChanged.
        InitConfiguration();

        // restore media projection after application resumes
        if (savedInstanceState != null) {
            // Restores a grant saved before recreation; both values stay 0/null when none was
            // saved.
            mResultCode = savedInstanceState.getInt(STATE_RESULT_CODE);
            mResultData = savedInstanceState.getParcelable(STATE_RESULT_DATA);
        }

        mWaitingIndic = findViewById(R.id.waiting_indic);
        mStopMirroring = findViewById(R.id.stop_mirroring);
        mStopMirroring.setVisibility(View.INVISIBLE);
        mStopMirroring.setOnClickListener(this);

        // init server list
        mListAdapter = new AppleTVAdapter(this, R.layout.layout_appletv_item, mServerList);
        mListView = findViewById(R.id.list_view);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view's tag is the AirplayServerInfo set in AppleTVAdapter.getView.
                CheckAndStartOrStopCasting(view);
            }
        });

        // The activity is passed as both context and listener, so discovery events arrive in
        // airplayServiceAdded and airplayServiceRemoved.
        mdnsClient.init(this, this);
        mdnsClient.start();

        String strMac = getLocalMacAddress(this);
        // Colons are removed and "0x" prepended, e.g. "AA:BB:CC:DD:EE:FF" becomes
        // "0xAABBCCDDEEFF"; the fixed string is used only when no address was found.
        String deviceId = strMac != null? "0x" + strMac.replaceAll(":",""):"0x0020123456";

        mAirplaySender = new AirplayClient();
        mAirplaySender.initAirplayClient(Build.BRAND + " " + Build.MODEL, deviceId);
        // get media projection manager
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a grant has been obtained, so restore leaves the defaults in
        // place.
        if (mResultData != null) {
            outState.putInt(STATE_RESULT_CODE, mResultCode);
            outState.putParcelable(STATE_RESULT_DATA, mResultData);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // for the UI events, just deal with here.
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.stop_mirroring:
                stopScreenCapture();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Each switch stores its checked state under its own key in "SmartCast"; InitConfiguration
        // and startScreenCapture read the same keys, and commit writes synchronously.
        switch (button.getId()) {
            case R.id.resolutionSwitch:
                SharedPreferences hMappings = getSharedPreferences("SmartCast", MODE_PRIVATE);
                SharedPreferences.Editor editor = hMappings.edit();
                editor.putBoolean("ResolutionOptimize", button.isChecked());
                editor.commit();
                break;
            case R.id.highRateSwitch:
                SharedPreferences highRateMappings = getSharedPreferences("SmartCast", MODE_PRIVATE);
                editor = highRateMappings.edit();
                editor.putBoolean("HighRate", button.isChecked());
                editor.commit();
                break;
            case R.id.micAudioSwitch:
                SharedPreferences audioMappings = getSharedPreferences("SmartCast", MODE_PRIVATE);
                editor = audioMappings.edit();
                editor.putBoolean("CapMicAudio", button.isChecked());
                editor.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Coming back to the foreground with a recorder present releases the background service
     * started in onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, " onResume start.... ");
        if (mVideoRecorder != null) {
            stopScreenRecordService();
        }
        Log.i(TAG, " onResume finished! ");
    }

    @Override
    protected void onStop(){
        super.onStop();
        Log.i(TAG, " onStop start.... ");
        // Leaving the foreground with a recorder present binds and starts RecordListenerService;
        // startScreenRecordService itself returns early if the recorder reports a false status.
        if (mVideoRecorder != null) {
            startScreenRecordService();
        }
        // cancel UI update clock
        if (mTimer != null) {
            // Cancelling here stops the spinner task from updating a view that is no longer shown.
            mTimer.cancel();
            mTimer = null;
        }
        Log.i(TAG, " onStop finished! ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listenerService != null)
            unbindService(connection);
    }

    /**
     * Loads the three option flags (resolution optimize defaults to true, high rate and mic audio
     * to false) into their switches and wires them to onCheckedChanged; the system audio switch
     * gets no listener.
     */
    public void InitConfiguration() {
        SharedPreferences hMappings = getSharedPreferences("SmartCast", MODE_PRIVATE);
        Boolean bResOptimize = hMappings.getBoolean("ResolutionOptimize", true);
        Boolean bHighRate = hMappings.getBoolean("HighRate", false);
        Boolean bmicAudio = hMappings.getBoolean("CapMicAudio", false);
        Boolean bsysAudio = hMappings.getBoolean("CapSystemAudio", false);

        Switch resolutionSwitch = findViewById(R.id.resolutionSwitch);
        resolutionSwitch.setOnCheckedChangeListener(this);
        resolutionSwitch.setChecked(bResOptimize);
        Switch highRateSwitch = findViewById(R.id.highRateSwitch);
        highRateSwitch.setOnCheckedChangeListener(this);
        highRateSwitch.setChecked(bHighRate);
        Switch micAudioSwitch = findViewById(R.id.micAudioSwitch);
        micAudioSwitch.setOnCheckedChangeListener(this);
        micAudioSwitch.setChecked(bmicAudio);
        Switch sysAudioSwitch = findViewById(R.id.sysAudioSwitch);
        // The system audio switch is clickable only when "CapSystemAudio" is true, and nothing in
        // this class writes that key.
        sysAudioSwitch.setClickable(bsysAudio);
    }

    /**
     * Plays the out animation on the visible face and the in animation on the hidden one, flips
     * mIsBackVisible, swaps the config icon and makes the incoming face visible at once so it can
     * be seen while it turns.
     */
    public void flipCastOptions(View view) {
        if (!mIsBackVisible) {
            mSetRightOut.setTarget(mCardFrontLayout);
            mSetLeftIn.setTarget(mCardBackLayout);
            mSetRightOut.start();
            mSetLeftIn.start();
            mIsBackVisible = true;
            mConfigButton.setImageResource(R.drawable.settings_return);
            mCardBackLayout.setVisibility(View.VISIBLE);
        } else {
            mSetRightOut.setTarget(mCardBackLayout);
            mSetLeftIn.setTarget(mCardFrontLayout);
            mSetRightOut.start();
            mSetLeftIn.start();
            mIsBackVisible = false;
            mConfigButton.setImageResource(R.drawable.settings);
            mCardFrontLayout.setVisibility(View.VISIBLE);
        }

        // After 1000 ms, visibility is set from mIsBackVisible as it is at that moment, hiding
        // whichever face is then in back; a second flip within the delay is therefore honoured.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCardFrontLayout.setVisibility((mIsBackVisible ?View.INVISIBLE:View.VISIBLE));
                mCardBackLayout.setVisibility((mIsBackVisible ?View.VISIBLE:View.INVISIBLE));
            }
        }, 1000);
    }

    /**
     * Tapping the row that is already the target does nothing; tapping another row quits the
     * running video recorder, ends the AirPlay cast and then starts casting to the new row.
     */
    public void CheckAndStartOrStopCasting(View view) {
        AirplayServerInfo srvInfo = (AirplayServerInfo)view.getTag();
        // current record switch to new one, then stop current first.
        if (mServerInfo != srvInfo) {
            if (mVideoRecorder != null) {
                mVideoRecorder.quit();
            }
            // just stop event, wait for session stop.
            mAirplaySender.StopAirplayCast();
        }
        // restart cast to new destination.
        if (mServerInfo != srvInfo) {
            // The new target is set before consent is asked, so onActivityResult and
            // startScreenCapture know where to cast.
            mServerInfo = srvInfo;
            final ImageView image = view.findViewById(R.id.current_casting);
            image.setImageResource(R.drawable.ic_loading_indicator);
            image.setVisibility(View.VISIBLE);
            if (mTimer != null)
                mTimer.cancel();
            mTimer = new Timer();
            // Every 80 ms the icon turns 30 degrees, one full turn per 12 ticks (960 ms); the
            // angle is read and changed only inside the UI-thread runnable.
            mTimer.schedule(new TimerTask() {
                int angle = 0;
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            image.setRotation(angle);
                            angle = (angle + 30) % 360;
                        }
                    });
                }
            }, 0, 80);

            // RESULT_OK is -1, so a stored grant has a non-zero code; with one present the system
            // dialog is skipped.
            if (mResultCode != 0 && mResultData != null) {
                mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
                startScreenCapture();
            } else {
                // The user's answer comes back through onActivityResult with
                // REQUEST_MEDIA_PROJECTION.
                startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent() , REQUEST_MEDIA_PROJECTION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MEDIA_PROJECTION)
            return;
        // On cancel the grant is left as it was and the server cleared, so the next tap prompts again.
        if (resultCode != RESULT_OK) {
            Toast.makeText(this, R.string.user_cancelled, Toast.LENGTH_SHORT).show();
            mServerInfo = null;
            if (mTimer != null)
                mTimer.cancel();
            updateUIforStateChange();
            return;
        }
        // The grant is kept so later taps and recreation can reuse it.
        mResultCode = resultCode;
        mResultData = data;

        // start capture
        mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
        startScreenCapture();
    }

    /**
     * Returns at once without a projection; otherwise its body runs straight away on the calling
     * thread through Runnable.run, not on a new thread.
     */
    private void startScreenCapture() {
        if (mMediaProjection == null)
            return;

        final MainActivity activity = this;

        new Runnable() {
            public void run() {
                SharedPreferences hMappings = getSharedPreferences("SmartCast", MODE_PRIVATE);
                Boolean bResOptimize = hMappings.getBoolean("ResolutionOptimize", true);
                Boolean bHighRate = hMappings.getBoolean("HighRate", false);
                Boolean bmicAudio = hMappings.getBoolean("CapMicAudio", false);
                // Only after the session opens are the recorders built, with the preference flags
                // applied before start so the first frames use them.
                if (mAirplaySender.StartAirplayCast(mServerInfo.getAddress(), mServerInfo.getPort())) {
                    mVideoRecorder = new ScreenRecorder(activity, getWindowManager().getDefaultDisplay(), mMediaProjection, mAirplaySender);
                    mVideoRecorder.setResolutionOptimize(bResOptimize);
                    mVideoRecorder.setHighVideoRate(bHighRate);
                    mVideoRecorder.start();    // 开始捕捉视频
                    // Microphone capture runs only when "CapMicAudio" is set; it shares the same
                    // AirplayClient as the video recorder.
                    if (bmicAudio) {
                        mAudioRecorder = new AudioRecorder(activity, mAirplaySender);
                        mAudioRecorder.start();
                        Log.i(TAG, " mAudioRecorder start.... ");
                    }
                    mStopMirroring.setVisibility(View.VISIBLE);
                } else {
                    // A failed start clears the target, so tapping the same row again retries.
                    mServerInfo = null;
                    mStopMirroring.setVisibility(View.INVISIBLE);
                }
                // The spinner stops in both cases; the refresh below redraws the row with a check
                // mark or no icon, depending on the server's isCasting.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                // After refreshing, the task is moved to the back, which brings onStop and, when a
                // recorder exists, the background service.
                mListAdapter.notifyDataSetChanged();
                //自动切换到后台
                moveTaskToBack(true);
            }
        }.run();
    }

    /**
     * Quits and drops both recorders and ends the session; mServerInfo is not cleared here but in
     * screenCaptureStopped and audioCaptureStopped.
     */
    private void stopScreenCapture() {
        Log.i(TAG, " stopScreenCapture start.... ");
        if (mVideoRecorder != null) {
            mVideoRecorder.quit();
            mVideoRecorder = null;
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.quit();
            mAudioRecorder = null;
        }
        mAirplaySender.StopAirplayCast();
        mStopMirroring.setVisibility(View.INVISIBLE);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the target and quits audio capture as well; UI changes go through
     * updateUIforStateChange, which posts to the UI thread.
     */
    @Override
    public void screenCaptureStopped() {
        mServerInfo = null;
        if (mAudioRecorder != null) {
            mAudioRecorder.quit();
            mAudioRecorder = null;
        }
        updateUIforStateChange();
    }

    /**
     * Clears the target and refreshes the UI; the video recorder is left as it is.
     */
    @Override
    public void audioCaptureStopped() {
        mServerInfo = null;
        updateUIforStateChange();
    }

    /**
     * Hides the stop button only when there is no target; the list is redrawn in every case so row
     * icons follow isCasting.
     */
    private void updateUIforStateChange() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mServerInfo == null) {
                    mStopMirroring.setVisibility(View.INVISIBLE);
                }
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void airplayServiceAdded(NsdServiceInfo ev)
    {
        // Discovery calls back off the UI thread, so the list is changed on the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                // No duplicate check: each added event appends a new row.
                mServerList.add(new AirplayServerInfo(ev));
                mListAdapter.notifyDataSetChanged();
                // The waiting hint shows only while the list is empty.
                mWaitingIndic.setVisibility((mServerList.size() > 0 ? View.INVISIBLE:View.VISIBLE));
            }
        });
    }

    @Override
    public void airplayServiceRemoved(NsdServiceInfo ev)
    {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Rows are matched by name against the service name; only the first match is
                // removed, and an unknown name changes nothing.
                Iterator<AirplayServerInfo> it = mServerList.iterator();
                while(it.hasNext())
                {
                    AirplayServerInfo checkev = it.next();
                    if (checkev.getName().equals(ev.getServiceName()))
                    {
                        it.remove();  //使用迭代器的删除方法删除
                        break;
                    }
                }
                mListAdapter.notifyDataSetChanged();
                mWaitingIndic.setVisibility((mServerList.size() > 0 ? View.INVISIBLE:View.VISIBLE));
            }
        });
    }

    private void startScreenRecordService() {
        // The service is started only when a recorder exists and reports a true status.
        if (mVideoRecorder == null || !mVideoRecorder.getStatus())
            return;
        //启动Service
        Intent runningServiceIT = new Intent(this, RecordListenerService.class);
        // Binding fills listenerService through connection; starting the service as well keeps it
        // running until stopService, after the binding is released.
        bindService(runningServiceIT, connection, Context.BIND_AUTO_CREATE);//绑定Service
        startService(runningServiceIT);
        Toast.makeText(this, R.string.casting_in_process, Toast.LENGTH_SHORT).show();
    }

    private void stopScreenRecordService() {
        // Unbinding comes before stopService so nothing holds the service when it is asked to
        // stop.
        Intent runningServiceIT = new Intent(this, RecordListenerService.class);
        // A bound service outlives stopService, so onStop's binding is released too.
        if (listenerService != null) {
            unbindService(connection);
            listenerService = null;
        }
        stopService(runningServiceIT);
    }

    /**下面是关于绑定Service的代码
     */
    private ServiceConnection connection = new ServiceConnection() {// 创建一个ServiceConnection对象
        // 重写ServiceConnection中的onServiceConnected方法
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to RecordListenerService.LocalBinder to reach the service object
            // in this process.
            listenerService = ((RecordListenerService.LocalBinder) service).getService();//绑定
        }

        // 重写ServiceConnection中的onServiceDisconnected方法
        @Override
        public void onServiceDisconnected(ComponentName name) {
            listenerService = null;
        }
    };

    /**
     * Returns the device's hardware address as text, or null when none is found; SDK levels at or
     * above ECLAIR_0_1 use interface enumeration, older ones WifiInfo with colons removed.
     */
    public static String getLocalMacAddress(Context context) {
        String mac = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_0_1) {
            mac = getMachineHardwareAddress();
        } else {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress().replace(":", "");
        }
        return mac;
    }
    public static String getMachineHardwareAddress() {
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        String hardWareAddress = null;
        NetworkInterface iF = null;
        // The first interface that has a hardware address gives the result; null if none has one.
        while (interfaces.hasMoreElements() && hardWareAddress == null) {
            // iF keeps the last interface looked at, which is the one whose address was found when
            // the loop ends with a result.
            iF = interfaces.nextElement();
            try {
                // bytesToString gives null for an interface with no address, so the loop moves on
                // to the next one.
                hardWareAddress = bytesToString(iF.getHardwareAddress());
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        // Colons are stripped only when that interface is "wlan0"; otherwise the colon form is
        // returned, and onCreate strips colons anyway.
        if (hardWareAddress != null && iF.getName().equals("wlan0")) {
            hardWareAddress = hardWareAddress.replace(":", "");
            return hardWareAddress;
        } else {
            return hardWareAddress;
        }
    }

    /***
     * byte转为String
     * @param bytes
     * @return
     */
    private static String bytesToString(byte[] bytes) {
        // Formats each byte as two uppercase hex digits followed by a colon, then removes the
        // final colon, e.g. {0x0A, (byte) 0xFF} becomes "0A:FF"; null or empty input gives null.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            buf.append(String.format("%02X:", b));
        }
        // The input is non-empty here, so this check always passes; it removes only the trailing
        // colon.
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

}
