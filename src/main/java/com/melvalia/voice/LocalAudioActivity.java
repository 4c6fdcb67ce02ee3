/*
 * Lists the device's audio files and plays them one at a time with a single shared MediaPlayer. On
 * create, storage permission is checked; once it is granted, an idle handler starts a background
 * load that sorts the files by stateSort and hands them to AudioAdapter. Row clicks go through
 * onClickPlayPause, which either toggles the current track or resets the player and loads a new
 * one, while the state field and the footer's play icon, seek bar and time label are kept in step
 * with it. Audio focus is requested in onResume and abandoned in onPause. Pressing back shows an
 * interstitial before finishing.
 */
package com.melvalia.voice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvalia.voice.adapter.AudioAdapter;
import com.melvalia.voice.ads.InterstialListner;
import com.melvalia.voice.ads.InterstitialUtils;
import com.melvalia.voice.ads.NikUnity;
import com.melvalia.voice.object.AudioModel;
import com.melvalia.voice.utils.CommonUtils;
import com.melvalia.voice.utils.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class LocalAudioActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Arbitrary tag that onRequestPermissionsResult matches, so results for other requests are
     * ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 2731;
    private ImageView ivBack;
    private TextView tvHeader;
    private View viewBorder;
    private RecyclerView rcvAudio;
    private LinearLayout topHeader;
    private LinearLayout bottomFooter;
    private ImageView ivPlay;
    private SeekBar seekBar;
    /**
     * Created with the activity and passed to the adapter, so both work on the same instance; it
     * is reset for every new track and released only in onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    public AudioAdapter audioAdapter;
    private TextView tvTimeTotal;
    private ImageView seekBarDrawable;
    /**
     * Set only when a focus loss paused playback, so a later focus gain resumes just what the loss
     * interrupted and not a track the user paused.
     */
    private boolean resumeWhenGainAudioFocus;
    /**
     * Tracks whether focus is currently held; onPause abandons focus only when this is true.
     */
    private boolean mAudioFocusGranted;
    private RelativeLayout mainView;
    private AudioFocusRequest audioFocusRequest;
    /**
     * When true, the next onResume clears it and reruns the permission check and load.
     */
    public boolean isGoToAppSettings;
    // 1: name asc, 2: name desc, 3: date asc, 4: date desc
    public int stateSort = 1;
    // 0: stopped, 1: playing, 2: paused
    public int state = 0;
    /**
     * Interval in milliseconds between seek bar and time label refreshes while playing.
     */
    private static final long TIME_DELAY = 1000;
    /**
     * A single stored Runnable, so removeCallbacks can find and cancel the exact instance that was
     * posted.
     */
    private Runnable updateSeekBar = this::updateTimePlayer;
    private String TAG = "LocalAudioActivity";

    /**
     * Reads the platform's status bar height dimension by name; if no such resource exists, the
     * identifier is 0 and the method returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        @SuppressLint({"InternalInsetResource", "DiscouragedApi"})
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same lookup for the navigation bar height, also falling back to 0.
     */
    public int getNavigationBarHeight() {
        Resources resources = this.getResources();
        @SuppressLint({"InternalInsetResource", "DiscouragedApi"})
        final int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    InterstitialUtils interstitialUtils;

    /**
     * Builds an android.resource URI from the raw resource id; an unknown name makes getIdentifier
     * return 0, so the URI ends in 0.
     */
    public String getPath(String name){
        return ContentResolver.SCHEME_ANDROID_RESOURCE+"://com.melvalia.voice/"+ getResources().getIdentifier(name, "raw", "com.melvalia.voice");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_LAYOUT_NO_LIMITS lets the layout extend under the system bars, which is why
        // mainView is padded by both bar heights below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        setContentView(R.layout.activity_local_audio);
        NikUnity.initialize(this);
        interstitialUtils = new InterstitialUtils(this);
        // initView must run before setUp, because setUp and its callbacks use the views it looks
        // up.
        initView();
        setUp();
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBack();
            }
        });
        mainView.setPadding(0,getStatusBarHeight(),0,getNavigationBarHeight());
    }


        /**
         * Builds the adapter around the shared player, registers row and action callbacks, and
         * then starts the permission check and load.
         */
        public void setUp() {
        // The stream type has to be set before the player is prepared, so it is set once here
        // before any track loads.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        audioAdapter = new AudioAdapter(this, mediaPlayer, new AudioAdapter.Callback() {
            @Override
            public void OnItemClick(int position) {
                bottomFooter.setVisibility(View.VISIBLE);
                // Runs first so the switch below sees the state after the toggle or new selection;
                // for example, clicking the playing row sets state to 2, and case 2 then stops the
                // ticker and shows the play icon.
                onClickPlayPause(position);
                // True when the clicked row is the adapter's selected row after onClickPlayPause
                // has run; otherwise the footer controls are detached.
                if (audioAdapter.selectPosition == position) {
                    ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                    switch (state) {
                        case 0:
                            removeHandleProgress();
                            tvTimeTotal.setText("00:00");
                            seekBar.setProgress(0);
                            ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                            break;
                        case 1:
                            updateTimePlayer();
                            tvTimeTotal.setText(convertMillisecondsToMinForm(mediaPlayer.getCurrentPosition()));
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            ivPlay.setImageResource(R.drawable.ic_baseline_pause_24);
                            break;
                        case 2:
                            removeHandleProgress();
                            tvTimeTotal.setText(convertMillisecondsToMinForm(mediaPlayer.getCurrentPosition()));
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                            break;
                    }

                    // Re-registered on each click of the selected row. Seeking happens only when
                    // the drag ends, so a drag issues a single seekTo instead of one per progress
                    // step.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (mediaPlayer != null) {
                                mediaPlayer.seekTo(seekBar.getProgress());
                                tvTimeTotal.setText(convertMillisecondsToMinForm(seekBar.getProgress()));
                            }
                        }
                    });

                    // On completion, state returns to 0 and the player is rewound, so the next
                    // play on the same row calls start from the beginning without reloading.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            state = 0;
                            bottomFooter.setVisibility(View.GONE);
                            tvTimeTotal.setText("00:00");
                            seekBar.setProgress(0);
                            mediaPlayer.seekTo(0);
                            ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                        }
                    });

                    // Captures this click's position, so the footer button toggles the row that
                    // was clicked last.
                    ivPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickPlayPause(position);
                        }
                    });
                } else {
                    removeHandleProgress();
                    ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                    // Detaching the listener keeps drags on the seek bar from seeking the player
                    // while these controls are not bound to the clicked row.
                    seekBar.setOnSeekBarChangeListener(null);
                }
            }
        });
        rcvAudio.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        audioAdapter.setOnActionListener(new AudioAdapter.OnActionListener() {
            @Override
            public void onLongClickItem() {

            }

            @Override
            public void changeSelectCount() {

            }

            @Override
            public void onPlay() {
                // Keeps the screen awake while the adapter reports playback, and drops the flag on
                // pause.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onPause() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onClickEditEffect(int position, AudioModel item) {
                // Hides the footer before leaving, and passes the file path under the key
                // "KEY_PATH_AUDIO"; CLEAR_TOP reuses an EffectsActivity instance that is already
                // on the back stack.
                bottomFooter.setVisibility(View.GONE);
                Intent intent = new Intent(LocalAudioActivity.this, EffectsActivity.class);
                intent.putExtra("KEY_PATH_AUDIO", item.getaPath());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onClickMore(int position, AudioModel item) {

            }


        });
        rcvAudio.setAdapter(audioAdapter);


        checkPermissionAndGetData();
    }

    /**
     * Both read and write storage must be granted; either one missing counts as not granted.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED) && (result1 == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * With permission, loading waits until the main queue is idle; returning false removes the
     * handler after its single run. Without permission, it requests it, and loading continues in
     * onRequestPermissionsResult.
     */
    public void checkPermissionAndGetData() {
        if (checkPermission()) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    updateEmptyState();
                    return false;
                }
            });
        } else {
            requestPermission();
        }
    }


    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * On API 26 and later, one AudioFocusRequest is built and reused, so that
     * abandonAudioFocusRequest gets the same object; older versions pass this listener directly. A
     * delayed result leaves mAudioFocusGranted unchanged.
     */
    private void registerAudioFocusChange() {
        int result;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setOnAudioFocusChangeListener(this).build();
            }
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = true;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            mAudioFocusGranted = false;
        }
    }

    /**
     * Mirrors registration: a granted abandon clears the flag, a failed one leaves it set.
     */
    private void unregisterAudioFocusChange() {
        int result;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            result = audioManager.abandonAudioFocus(this);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = false;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            mAudioFocusGranted = true;
        }
    }

    public void onClickBack() {
        onBackPressed();
    }




    @Override
    public void onBackPressed() {
        // The activity finishes only from the ad callbacks. If the interstitial fails, a second ad
        // from NikUnity is tried and finish runs when that one closes; an install click does not
        // finish.
        Toast.makeText(this, "please wait", Toast.LENGTH_SHORT).show();
        interstitialUtils.show(new InterstialListner() {
            @Override
            public void onAdCloseClick() {
                finish();
            }

            @Override
            public void onAdInstallClick() {

            }

            @Override
            public void onAdFailedClick() {
                NikUnity.openUnityInter(LocalAudioActivity.this, new NikUnity.UnityListner() {
                    @Override
                    public void onAdCloseorFinish() {
                        finish();
                    }
                });
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Loading starts only when every returned result is granted; any denial shows a toast and
        // loads nothing.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            boolean readExternalFile = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean writeExternalFile = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            // only two permissions are requested, so a third result may be absent
            boolean requestManageAll = grantResults.length <= 2 || grantResults[2] == PackageManager.PERMISSION_GRANTED;
            if (readExternalFile && writeExternalFile && requestManageAll) {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        updateEmptyState();
                        return false;
                    }
                });
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Queries device audio and sorts it on a pool thread; executeOnExecutor with
     * THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queuing behind them.
     */
    public void updateEmptyState() {
        new AsyncTask<Void, Void, List<AudioModel>>() {
            @Override
            public List<AudioModel> doInBackground(Void... voids) {
                List<AudioModel> list = CommonUtils.getAllAudioFromDevice(LocalAudioActivity.this);
                // stateSort is read when the background work runs, so a change made before that
                // takes effect. A value outside 1 to 4 keeps the order CommonUtils returned.
                switch (stateSort) {
                    case 4:
                        Collections.sort(list, AudioModel.dateDescComparator);
                        break;
                    case 3:
                        Collections.sort(list, AudioModel.dateAscComparator);
                        break;
                    case 1:
                        Collections.sort(list, AudioModel.nameAscComparator);
                        break;
                    case 2:
                        Collections.sort(list, AudioModel.nameDescComparator);
                        break;
                }

                return list;
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public void onPostExecute(List<AudioModel> audioModels) {
                super.onPostExecute(audioModels);
                // A null list leaves the adapter's current items in place, but the list view is
                // still made visible.
                if (null != audioModels) {
                    audioAdapter.set(audioModels);
                }
                rcvAudio.setVisibility(View.VISIBLE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested again on each resume, because onPause abandons it.
        registerAudioFocusChange();
        if (isGoToAppSettings) {
            isGoToAppSettings = false;
            checkPermissionAndGetData();
        }
        // The footer is hidden on every resume and shown again only if playback resumes below.
        bottomFooter.setVisibility(View.GONE);

        // onPause pauses the player and zeroes state but leaves the adapter's state alone, so an
        // adapter still marked playing here means playback was running before the pause and is
        // restarted with the ticker.
        if (mediaPlayer != null && audioAdapter != null && audioAdapter.getState() == AudioAdapter.STATE_PLAYING) {
            mediaPlayer.start();
            state = 1;
            updateTimePlayer();
            audioAdapter.setState(AudioAdapter.STATE_PLAYING);
            bottomFooter.setVisibility(View.VISIBLE);
            audioAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Zeroing state stops the updateTimePlayer chain at its next tick, because it runs only
        // while state is 1.
        state = 0;
        resumeWhenGainAudioFocus = false;
        if (mAudioFocusGranted) {
            unregisterAudioFocusChange();
        }

        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }

    }

    /**
     * The player is released before the adapter is set idle; the sort choice is saved under
     * "SORT_STATE_I".
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (audioAdapter != null) {
            audioAdapter.setState(AudioAdapter.STATE_IDLE);
            audioAdapter.notifyDataSetChanged();
        }
        Utils.setSharedPreference("SORT_STATE_I", stateSort, this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only the adapter's state is changed here; the state field and the footer icon keep their
        // values. IllegalStateException from the player is ignored, so the adapter state is still
        // updated.
        if (audioAdapter != null && mediaPlayer != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only a pause caused by a focus loss: the adapter must be pausing and
                    // the resume flag must be set.
                    if (audioAdapter.getState() == AudioAdapter.STATE_PAUSING && resumeWhenGainAudioFocus) {
                        resumeWhenGainAudioFocus = false;
                        try {
                            mediaPlayer.start();
                        } catch (IllegalStateException ignore) {
                        }
                        audioAdapter.setState(AudioAdapter.STATE_PLAYING);
                    }
                    break;
                // Ducking is handled as a full pause, the same as transient and permanent loss.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (audioAdapter.getState() == AudioAdapter.STATE_PLAYING) {
                        resumeWhenGainAudioFocus = true;
                        try {
                            mediaPlayer.pause();
                        } catch (IllegalStateException ignore) {
                        }
                        audioAdapter.setState(AudioAdapter.STATE_PAUSING);
                    }
                    break;
            }
        }
    }


    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvHeader = findViewById(R.id.tv_header);
        viewBorder = findViewById(R.id.view_border);
        rcvAudio = findViewById(R.id.rcv_audio);
        topHeader = findViewById(R.id.top_header);
        bottomFooter = findViewById(R.id.bottom_footer);
        ivPlay = findViewById(R.id.ivPlay);
        seekBar = findViewById(R.id.seek_bar);
        seekBarDrawable = findViewById(R.id.seek_bar_drawable);
        tvTimeTotal = findViewById(R.id.tv_time_total);
        mainView = findViewById(R.id.main_view);

    }

    /**
     * On the selected row, states 0 and 2 start playback and state 1 pauses it. Any other row
     * becomes the selection, and the player is reset, because setDataSource is allowed only on an
     * idle player.
     */
    public void onClickPlayPause(int position) {
        if (audioAdapter.selectPosition == position) {
            switch (state) {
                case 0:
                case 2: {
                    state = 1;
                    mediaPlayer.start();
                    ivPlay.setImageResource(R.drawable.ic_baseline_pause_24);
                    updateTimePlayer();
                    break;
                }
                case 1: {
                    state = 2;
                    mediaPlayer.pause();
                    ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                    break;
                }
            }

        } else {
            audioAdapter.setSelectPosition(position);
            mediaPlayer.reset();
            playMusic(audioAdapter.getSelectedPosition());
        }
    }

    /**
     * Callbacks must be removed from tvTimeTotal, the same view updateTimePlayer posts to, or the
     * pending runnable stays queued.
     */
    public void removeHandleProgress() {
        try {
            tvTimeTotal.removeCallbacks(updateSeekBar);
        } catch (Exception ignore) {

        }
    }

    /**
     * Loads the path of the adapter's item at this index and prepares it asynchronously; playback,
     * the seek bar's maximum and the ticker all start in onPrepared.
     */
    private void playMusic(int selectedPosition) {
        try {
            mediaPlayer.setDataSource(audioAdapter.audioList.get(selectedPosition).getaPath());
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    state = 1;
                    // the seek bar counts in the player's milliseconds, like getCurrentPosition
                    seekBar.setMax(mp.getDuration());
                    ivPlay.setImageResource(R.drawable.ic_baseline_pause_24);
                    mp.start();
                    updateTimePlayer();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            // Nothing was loaded: no row stays selected and the footer hides
            state = 0;
            audioAdapter.setSelectPosition(-1);
            bottomFooter.setVisibility(View.GONE);
            showToast("Cannot play this file");
        }
    }

    /**
     * Reschedules itself through updateSeekBar every TIME_DELAY, removing any pending post first
     * so only one tick is queued. The chain ends once the player stops playing or state leaves 1;
     * an exception from isPlaying counts as not playing.
     */
    public void updateTimePlayer() {
        boolean isMusicPlaying = false;
        try {
            isMusicPlaying = mediaPlayer != null && state == 1 && mediaPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isMusicPlaying) {
            removeHandleProgress();
            int currentTime = mediaPlayer.getCurrentPosition();
            seekBar.setProgress(currentTime);
            tvTimeTotal.setText(convertMillisecondsToMinForm(currentTime));
            tvTimeTotal.postDelayed(updateSeekBar, TIME_DELAY);
        }
    }

    /**
     * Formats a duration as mm:ss, or hh:mm:ss when there is at least one hour. Inputs up to 500
     * ms become 1000 ms, so 0 gives "00:01". For example, 61600 rounds up to 62000 and gives
     * "01:02", 1500 rounds down and gives "00:01", and 3599600 rounds to 3600000 and gives
     * "01:00:00".
     */
    public String convertMillisecondsToMinForm(long millis) {

        if (millis <= 500) {
            millis = 1000;
        }
        String hourFirst = "";
        String minuteFirst = "";
        String secondFirst = "";
        //round value, carried into the minutes and hours
        int roundValue = millis % 1000 > 500 ? 1 : 0;
        millis = millis - millis % 1000 + roundValue * 1000;
        int hour = (int) (millis / 3600000);
        long extraMillis = millis % 3600000;
        int minute = (int) extraMillis / 60000;
        extraMillis = extraMillis % 60000;
        int second = (int) extraMillis / 1000;

        // Each part is padded to two digits. An hour part of "00" is dropped entirely, not shown
        // as a leading field.
        if (hour < 10) {
            hourFirst += "0" + hour;
        } else {
            hourFirst += "" + hour;
        }

        if (minute < 10) {
            minuteFirst += "0" + minute;
        } else {
            minuteFirst += "" + minute;
        }

        if (second < 10) {
            secondFirst += "0" + second;
        } else {
            secondFirst += "" + second;
        }
        return (hourFirst.equals("00") ? "" : hourFirst + ":") + minuteFirst + ":" + secondFirst;
    }
}
