/*
 * Runs a one-to-one or group voice call screen: it joins an RTC voice channel named by the room id
 * in the launching intent, shows the callee or caller, and drives call state from two event
 * streams. RTC engine callbacks (user joined, offline, network quality, extra callbacks) start or
 * stop the call timer and the call log, and close the screen. For outgoing calls, an RTM channel
 * of the same name also plays the ringback, handles a busy reply and closes the screen when
 * members drop away. A 60-second countdown closes an unanswered call. deInitUIandEvent releases
 * the ringtone, timers and both channels.
 */
package com.alnobex.activities.voiceCall.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnobex.R;
import com.alnobex.activities.videoCall.openlive.model.AGEventHandler;
import com.alnobex.activities.videoCall.rtm.ChatManager;
import com.alnobex.models.CallModel;
import com.alnobex.presenter.UserPresenter;
import com.alnobex.utility.Constants;
import com.alnobex.utility.MyApplication;
import com.alnobex.views.IUserView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmMessage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the AGEventHandler with the base activity's event source, so engine
 * callbacks may arrive off the UI thread; methods that touch views switch to it with runOnUiThread
 * or a Handler.
 */
public class VoiceActivity extends com.alnobex.activities.videoCall.openlive.ui.BaseActivity implements AGEventHandler {

    private final String TAG = VoiceActivity.class.getName();
    private final static Logger log = LoggerFactory.getLogger(VoiceActivity.class);

    /**
     * Mute state toggled by onVoiceMuteClicked and reapplied to the engine once the channel join
     * succeeds.
     */
    private volatile boolean mAudioMuted = false;

    /**
     * Server call-log id from the initCall response; it stays empty for incoming calls, so start
     * and end log requests never go out for them.
     */
    private String mCallLogId = "";

    /**
     * The what-code that marks pending UI updates, so notifyMessageChanged can cancel the previous
     * one before posting the next.
     */
    private static final int UPDATE_UI_MESSAGE = 0x1024;
    private Handler mMainHandler;
    private RtcEngine rtcEngine;

    private TextView mCalling;
    private TextView mReConnect;

    private String mChannelName;

    CallModel mCallModel = new CallModel();

    /**
     * Last audio route reported through extra callback type 18; it starts at -1, which is never 3,
     * so the first speaker click turns the speakerphone on.
     */
    private volatile int mAudioRouting = -1;
    private Timer mTimer;
    private ChatManager mChatManager;


    /**
     * Set when the start request is sent and cleared when the end request is sent, so endCall goes
     * out at most once per started call even though three paths call setCallLogEnd.
     */
    private Boolean isCallStart = false;
    /**
     * Number of RTM member-joined events seen; onMemberCountUpdated only closes the screen after
     * this is above zero.
     */
    private int mCallReceivedUsers;
    private CountDownTimer mCallTimer;
    private UserPresenter mCallLogPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_voice_call);

        mReConnect = findViewById(R.id.mReConnect);
        mCalling = findViewById(R.id.mCalling);

    }

    @Override
    protected void workThreadInited() {

        if (event() != null) {
            event().addEventHandler(this);
        }

    }

    @Override
    protected void initUIandEvent() {

        if (event() != null) {
            event().addEventHandler(this);
        }

        // Records that the current call is voice only before any engine or channel setup runs.
        Constants.INSTANCE.setVideoCall(false);

        rtcEngine = rtcEngine();
        // Calls start on the earpiece; onSwitchSpeakerClicked changes this later.
        rtcEngine.setEnableSpeakerphone(false);

        mChatManager = MyApplication.Companion.getMAppInstance().getChatManager();

        // The ringback loops on the music stream until a remote user joins or the screen is torn
        // down.
        mOutGoingRingtone = MediaPlayer.create(this, R.raw.out_ring);
        mOutGoingRingtone.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mOutGoingRingtone.setLooping(true);

        // The 60-second timeout starts before the intent is checked, so it also runs while the
        // screen backs out when the call model extra is missing.
        startTimer();
        if (getIntent().hasExtra(Constants.INSTANCE.getNOTIFI_MODEL())) {
            mCallModel = getIntent().getParcelableExtra(Constants.INSTANCE.getNOTIFI_MODEL());
            Log.e(TAG, mCallModel.getRoomId() + "     " + config().mUid);
            mChannelName = mCallModel.getRoomId();
            // Publishes the active room id globally; onDestroy clears it again.
            Constants.INSTANCE.setCallingRoomID(mChannelName);

            Log.e(TAG, Constants.INSTANCE.getCallingRoomID());

            worker().joinChannel(mChannelName, config().mUid);
            ((TextView) findViewById(R.id.channel_name)).setText(mChannelName);
            optional();

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                    findViewById(R.id.bottom_container).getLayoutParams();
            // Lifts the bottom controls by the virtual key height plus 16, so they sit above the
            // on-screen navigation keys.
            params.bottomMargin = virtualKeyHeight() + 16;
            setUI();

            // Only the caller creates the call log entry and joins the RTM channel; the callee
            // gets neither.
            if (!mCallModel.isIncoming()) {
                setCallLogInit();
                setRtm();
            }

        } else {
            onBackPressed();
        }

    }


    /**
     * Chooses the displayed name and image by call direction: outgoing calls read the friend or
     * group from the recent-chat entry, incoming ones read caller fields from the call model. Null
     * values leave the layout defaults, and a failed image load shows the dummy drawable.
     */
    private void setUI() {

        TextView mUserName = findViewById(R.id.mUserName);
        ImageView mUserImage = findViewById(R.id.mUserImage);

        if (!mCallModel.isIncoming()) {
            if (!mCallModel.isGroup()) {
                if (mCallModel.getMRecentChat().getMUser().getFirst_name() != null) {
                    mUserName.setText(mCallModel.getMRecentChat().getMUser().getFirst_name());
                }
                if (mCallModel.getMRecentChat().getMUser().getProfile_pic() != null) {
                    Glide.with(this)
                            .load(mCallModel.getMRecentChat().getMUser().getProfile_pic())
                            .apply(new RequestOptions().centerCrop()
                                    .error(R.drawable.dummy)
                                    .override(800))
                            .into(mUserImage);
                }
            } else {
                if (mCallModel.getMRecentChat().getMGroup().getGroup_name() != null) {
                    mUserName.setText(mCallModel.getMRecentChat().getMGroup().getGroup_name());
                }
                if (mCallModel.getMRecentChat().getMGroup().getGroup_image() != null) {
                    Glide.with(this)
                            .load(mCallModel.getMRecentChat().getMGroup().getGroup_image())
                            .apply(new RequestOptions().centerCrop()
                                    .error(R.drawable.dummy)
                                    .override(800))
                            .into(mUserImage);
                }
            }
        } else {

            if (mCallModel.getCallerName() != null) {
                mUserName.setText(mCallModel.getCallerName());
            }
            if (mCallModel.getCallerImage() != null) {
                Glide.with(this)
                        .load(mCallModel.getCallerImage())
                        .apply(new RequestOptions().centerCrop()
                                .error(R.drawable.dummy)
                                .override(800))
                        .into(mUserImage);
            }


        }



    }


    /**
     * Creates the presenter that owns the call-log requests and keeps the id returned on success.
     * Errors and loading states are ignored, so a failed initCall leaves mCallLogId empty and
     * later start and end calls do nothing.
     */
    private void setCallLogInit() {

        mCallLogPresenter = new UserPresenter(this);
        mCallLogPresenter.view = new IUserView() {
            @Override
            public void onSuccess(@NotNull String call) {
                super.onSuccess(call);
                mCallLogId = call;
            }

            @Override
            public void enableLoadingBar(boolean isLoader) {
            }

            @Override
            public void onError(@NotNull String errorMessage) {
            }

            @Override
            public void onTokenExpired() {

            }
        };

        // Sends the user id, the friend id and the room id in two positions to open the log entry.
        mCallLogPresenter.initCall(MyApplication.Companion.getMAppInstance().getPrefManager().getFirebaseUserId(),
                mCallModel.getFriendId(), mCallModel.getRoomId(), mCallModel.getRoomId(), "1");

    }

    /**
     * Runs when the remote user joins; it is skipped until initCall has answered with an id, so a
     * join that arrives before that answer is never logged as started.
     */
    private void setCallLogStart() {

        if (!TextUtils.isEmpty(mCallLogId) && !mCallLogId.equalsIgnoreCase("")) {
            isCallStart = true;
            mCallLogPresenter.startCall(mCallLogId);
        }

    }

    private void setCallLogEnd() {
        if (isCallStart && !TextUtils.isEmpty(mCallLogId) && !mCallLogId.equalsIgnoreCase("")) {
            isCallStart = false;
            mCallLogPresenter.endCall(mCallLogId);
        }
    }


    /**
     * Joins the RTM channel named after the room and reacts to its events. Member joins start the
     * ringback, a busy text message ends the call after two seconds, and a member count that falls
     * back to 1 closes the screen.
     */
    private void setRtm() {

        mChatManager.createAndJoinChannel(mChannelName, new RtmChannelListener() {

            @Override
            public void onMemberCountUpdated(int i) {
                Log.e(TAG, "onMemberCountUpdated   :   " + i);
                runOnUiThread(() -> {

                    // The mCallReceivedUsers check keeps the count of 1 seen right after this
                    // device joins from closing the screen; only a drop back to 1 after someone
                    // joined does so.
                    if (i == 1 && mCallReceivedUsers > 0) {
                        finish();
                    }

                });


            }

            @Override
            public void onAttributesUpdated(List<RtmChannelAttribute> list) {
                Log.e(TAG, "onAttributesUpdated   :   " + list.size());
            }

            @Override
            public void onMessageReceived(RtmMessage rtmMessage, RtmChannelMember rtmChannelMember) {
                Log.e(TAG, "onMessageReceived   :   " + rtmMessage.getText() + "   " + rtmChannelMember.getUserId());

                // Matches the message text against the localized busy string without regard to
                // case, so both sides must send the same resource text.
                if (rtmMessage.getText().equalsIgnoreCase(getString(R.string.user_busy))) {

                    runOnUiThread(() -> {
                        blink();
                        mCalling.setText(getString(R.string.user_busy));
                        // Keeps the busy label blinking for two seconds before leaving the RTM
                        // channel and closing, which gives about five 400 ms blinks.
                        new Handler().postDelayed(() -> {
                            mChatManager.leaveChannel(mCallModel.getRoomId());
                            finish();
                        }, 2000);
                    });

                }
            }

            @Override
            public void onMemberJoined(RtmChannelMember rtmChannelMember) {
                Log.e(TAG, "onMemberJoined   :   " + rtmChannelMember);
                mCallReceivedUsers += 1;

                // The ringback plays only on outgoing calls and only before onUserJoined has
                // created mTimer, so a later member join does not restart it during a call.
                if (!mCallModel.isIncoming() && mTimer == null) {
                    mOutGoingRingtone.start();
                }


            }

            @Override
            public void onMemberLeft(RtmChannelMember rtmChannelMember) {
                Log.e(TAG, "onMemberLeft   :   " + rtmChannelMember);
            }
        });
    }


    /**
     * Appends a time-stamped line to the message cache and schedules the whole cache into the
     * message view. Each call removes the pending update and posts a new one 1000 ms later, so a
     * burst of calls shows only the latest snapshot, a second after the last call.
     */
    private void notifyMessageChanged(String msg) {
        Log.e(TAG, "notifyMessageChanged   :  " + msg);

        // Trim the cache once it grows too large
        if (mMessageCache.length() > 10000) {
            // Example: at 10050 characters, only the 90 characters from index 9960 on are kept,
            // and then the new line is added.
            mMessageCache = new StringBuffer(mMessageCache.substring(9960));
        }

        mMessageCache.append(System.currentTimeMillis())
                .append(": ")
                .append(msg)
                .append("\n");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // The handler and the message view are created lazily on the UI thread the first
                // time, then reused for every later update.
                if (mMainHandler == null) {
                    mMainHandler = new Handler(getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (isFinishing()) {
                                return;
                            }

                            if (msg.what == UPDATE_UI_MESSAGE) {
                                String content = (String) msg.obj;
                                mMessageList.setText(content);
                                mMessageList.setSelection(content.length());
                            }
                        }
                    };

                    mMessageList = findViewById(R.id.msg_list);
                }
                mMainHandler.removeMessages(UPDATE_UI_MESSAGE);
                Message envelop = new Message();
                envelop.what = UPDATE_UI_MESSAGE;
                envelop.obj = mMessageCache.toString();
                mMainHandler.sendMessageDelayed(envelop, 1000);
            }
        });
    }

    private void optional() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Makes the hardware volume keys adjust the voice-call stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    public void onSwitchSpeakerClicked(View view) {
        // 3 is the speakerphone audio route
        rtcEngine.setEnableSpeakerphone(mAudioRouting != 3);

        // The icon follows the state the engine reports after the change, not the requested value.
        if (rtcEngine.isSpeakerphoneEnabled()) {
            ((ImageView) view).setImageResource(R.drawable.speaker_on);
        } else {
            ((ImageView) view).setImageResource(R.drawable.speaker);
        }
    }

    /**
     * Teardown order: stop receiving engine events, close the call log, then release the ringtone.
     * Only after that does it leave the RTC channel recorded in config and the RTM channel by
     * name, and cancel the call-duration timer.
     */
    @Override
    protected void deInitUIandEvent() {
        if (event() != null) {
            event().removeEventHandler(this);
        }
        // However the screen closes, a started call is ended in the log.
        setCallLogEnd();

        // Release frees the player, so no later callback can start it again without creating a new
        // one.
        mOutGoingRingtone.stop();
        mOutGoingRingtone.release();
        optionalDestroy();
        worker().leaveChannel(config().mChannel);
        mChatManager.leaveChannel(mChannelName);

        if (mTimer != null) {
            mTimer.cancel();
        }

    }

    private void optionalDestroy() {
    }

    /**
     * Ends the call log before finishing; the teardown repeats setCallLogEnd, but the isCallStart
     * flag keeps the end request from going out twice.
     */
    public void onEndCallClicked(View view) {

        Log.e(TAG, "onEndCallClicked   :  " + view);
        setCallLogEnd();
        log.info("onEndCallClicked " + view);
        finish();
    }

    public void onVoiceMuteClicked(View view) {
        Log.e(TAG, "onVoiceMuteClicked   :  " + mAudioMuted);
        // Sends the inverse of the current flag to the engine, picks the icon from the state
        // before the flip, then flips the flag.
        rtcEngine.muteLocalAudioStream(!mAudioMuted);

        ImageView iv = (ImageView) view;

        if (mAudioMuted) {
            iv.setImageResource(R.drawable.mute);
        } else {
            iv.setImageResource(R.drawable.unmute);
        }

        mAudioMuted = !mAudioMuted;
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        Log.e(TAG, "onFirstRemoteVideoDecoded   :  " + uid + "   " + height + "     " + elapsed);
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.e(TAG, "onJoinChannelSuccess   :  " + channel);

        // Masking with 0xFFFFFFFFL prints the uid as unsigned, so a uid of -1 appears as
        // 4294967295.
        String msg = "onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed;

        log.debug(msg);
        notifyMessageChanged(msg);

        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            // Reapplies any mute chosen before the join finished, so the engine state matches the
            // button.
            rtcEngine().muteLocalAudioStream(mAudioMuted);
        });

    }

    @Override
    public void onUserOffline(int uid, int reason) {
        Log.e(TAG, "onUserOffline   :  " + uid + "     " + reason);
        // Any remote uid going offline ends the log and closes the screen, whatever the reason
        // code.
        setCallLogEnd();
        finish();
    }

    /**
     * Marks the call answered: it starts the log, silences the ringback and cancels the 60-second
     * timeout. Any earlier duration timer is replaced with one that ticks every second and shows
     * mm:ss on the UI thread.
     */
    @Override
    public void onUserJoined(final int uid, int elapsed) {
        Log.e(TAG, "onUserJoined    :   " + uid + "   " + elapsed);
        setCallLogStart();
        mOutGoingRingtone.stop();
        mCallTimer.cancel();
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Rolls over at 60: when secound goes from 59 to 60, min goes up and secound
                // becomes 0, so 00:59 is followed by 01:00.
                secound++;
                if (secound > 59) {
                    min++;
                    secound = 0;
                }
                runOnUiThread(() -> {
                    // Pads single digits with a leading zero, so min 5 and secound 7 show as
                    // 05:07, and a count of 12 stays 12.
                    String minute = String.valueOf(min).length() > 1 ? String.valueOf(min) : "0" + min;
                    String second = String.valueOf(secound).length() > 1 ? String.valueOf(secound) : "0" + secound;
                    mCalling.setText(String.format("%s:%s", minute, second));
                });
            }
        }, 1000, 1000);
    }

    /**
     * Elapsed-call counters that the Timer thread advances and the UI thread reads. A second
     * onUserJoined does not reset them, so the display keeps counting from where it was.
     */
    int secound = 0;
    int min = 0;

    @Override
    public void onLastmileQuality(int quality) {
        Log.e(TAG, "onLastmileQuality   :  " + quality);
    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
        Log.e(TAG, "onLastmileProbeResult   :  " + result);
    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
        Log.e(TAG, "onLocalVideoStats   :  " + stats);
    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        Log.e(TAG, "onRtcStats   :  " + stats);
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        Log.e(TAG, "onNetworkQuality   :  " + uid + "    " + txQuality + "    " + rxQuality);

        runOnUiThread(() -> {
            // Only quality values 6 and 1 change the views; any other value leaves the reconnect
            // and calling labels as they were.
            if (txQuality == 6) {
                mReConnect.setVisibility(View.VISIBLE);
                mCalling.setVisibility(View.GONE);
            } else if (txQuality == 1) {
                mReConnect.setVisibility(View.GONE);
                mCalling.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        Log.e(TAG, "onRemoteVideoStats   :  " + stats);
    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        Log.e(TAG, "onRemoteAudioStats   :  " + stats);
    }

    /**
     * Moves every extra callback onto the UI thread and drops it once the activity is finishing,
     * so doHandleExtraCallback can touch views directly.
     */
    @Override
    public void onExtraCallback(final int type, final Object... data) {
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            doHandleExtraCallback(type, data);
        });
    }

    private void doHandleExtraCallback(int type, Object... data) {
        int peerUid;
        boolean muted;

        switch (type) {
            case 8:
                IRtcEngineEventHandler.AudioVolumeInfo[] infos = (IRtcEngineEventHandler.AudioVolumeInfo[]) data[0];

                // A report that holds only uid 0 is skipped whole; mixed reports skip the uid 0
                // entries one by one below.
                if (infos.length == 1 && infos[0].uid == 0) { // local guy, ignore it
                    break;
                }

                StringBuilder volumeCache = new StringBuilder();
                for (IRtcEngineEventHandler.AudioVolumeInfo each : infos) {
                    peerUid = each.uid;
                    int volume = each.volume;

                    if (peerUid == 0) {
                        continue;
                    }

                    volumeCache.append("volume: ")
                            .append(peerUid & 0xFFFFFFFFL)
                            .append(" ")
                            .append(volume)
                            .append("\n");
                }

                if (volumeCache.length() > 0) {
                    // Drops the trailing newline of the last entry before the text is shown.
                    String volumeMsg = volumeCache.substring(0, volumeCache.length() - 1);
                    notifyMessageChanged(volumeMsg);
                    // only log roughly every ten seconds
                    if (System.currentTimeMillis() / 1000 % 10 == 0) {
                        log.debug(volumeMsg);
                    }
                }

                break;
            case 9:
                peerUid = (int) data[0];
                String leaveMsg = peerUid + " " + (String) data[1];

                notifyMessageChanged(leaveMsg);
                break;
            case 10:
                peerUid = (int) data[0];
                int quality = (int) data[1];
                short delay = (short) data[2];
                short lost = (short) data[3];

                String qualityLog = "quality: " + (peerUid & 0xFFFFFFFFL) + " " + quality + " " + delay + " " + lost;

                notifyMessageChanged(qualityLog);
                break;
            case 18:
                int routing = (int) data[0];
                // Stores the reported route and updates the speaker icon; onSwitchSpeakerClicked
                // reads the stored route.
                notifyHeadsetPlugged(routing);
                break;
            case 13:
                int layoutType = (int) data[0];
                break;
            case 7:
                peerUid = (int) data[0];
                muted = (boolean) data[1];

                Log.e(TAG, peerUid + "      " + muted);

                String muteMsg = "mute: " + (peerUid & 0xFFFFFFFFL) + " " + muted;

                notifyMessageChanged(muteMsg);
                break;
            default:
                break;
        }
    }

    EditText mMessageList;
    StringBuffer mMessageCache = new StringBuffer();
    MediaPlayer mOutGoingRingtone;

    /**
     * Only the value 3 shows the speaker-on icon; any other route shows the plain speaker icon,
     * whatever the engine reports.
     */
    public void notifyHeadsetPlugged(final int routing) {
        this.mAudioRouting = routing;
        Log.e(TAG, "notifyHeadsetPlugged   :  " + rtcEngine.isSpeakerphoneEnabled());
        ImageView mSpeaker = findViewById(R.id.switch_speaker_id);
        // 3 is the speakerphone audio route
        if (mAudioRouting == 3) {
            mSpeaker.setImageResource(R.drawable.speaker_on);
        } else {
            mSpeaker.setImageResource(R.drawable.speaker);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * If no remote user joins within 60 seconds, onFinish closes the screen; onUserJoined cancels
     * this timer first.
     */
    public void startTimer() {
        mCallTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                finish();
            }
        };
        mCallTimer.start();
    }

    /**
     * A worker thread sleeps 400 ms and then posts a visibility toggle to a handler made on the
     * calling thread. Each toggle calls blink again, so it keeps alternating until the activity is
     * finishing.
     */
    private void blink() {
        final Handler handler = new Handler();
        new Thread(() -> {
            try {
                Thread.sleep(400);
            } catch (Exception e) {
            }
            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                if (mCalling.getVisibility() == View.VISIBLE) {
                    mCalling.setVisibility(View.INVISIBLE);
                } else {
                    mCalling.setVisibility(View.VISIBLE);
                }
                blink();
            });
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Clears the room id published in initUIandEvent, so the rest of the app no longer sees a
        // call in progress.
        Constants.INSTANCE.setCallingRoomID(null);
        super.onDestroy();
    }
}
