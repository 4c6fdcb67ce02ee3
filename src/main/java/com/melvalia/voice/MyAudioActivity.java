/*
 * Lists the recordings saved as .mp3 or .wav in the "FunnyVoice" folder of external storage,
 * newest first, and plays them through the BASS-based DBMediaPlayer with a footer holding a
 * play/pause button, seek bar and time label. onCreate builds the views and starts a DBTask that
 * scans the folder. When the task finishes, the adapter's onPlayEffect callback creates or reuses
 * the player and wires the footer controls. A one-second Runnable posted on the time label keeps
 * the seek bar in step while audio plays. onResume starts the BASS device; onPause pauses
 * playback; onDestroy releases the player and frees BASS; leaving the screen goes through an
 * interstitial ad.
 */
package com.melvalia.voice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvalia.voice.adapter.MyAudioAdapter;
import com.melvalia.voice.ads.InterstialListner;
import com.melvalia.voice.ads.InterstitialUtils;
import com.melvalia.voice.ads.NikUnity;
import com.melvalia.voice.basseffect.DBMediaPlayer;
import com.melvalia.voice.basseffect.IDBMediaListener;
import com.melvalia.voice.object.SongObject;
import com.melvalia.voice.task.DBTask;
import com.melvalia.voice.task.IDBTaskListener;
import com.melvalia.voice.utils.CommonUtils;
import com.melvalia.voice.utils.StringUtils;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MyAudioActivity extends AppCompatActivity {

    private LinearLayout topHeader;
    private ImageView ivBack;
    private TextView tvHeader;
    private View viewBorder;
    private RecyclerView rcvAudio;
    private MyAudioAdapter audioAdapter;
    private ArrayList<SongObject> mListSongObjects;

    private LinearLayout bottomFooter;
    private ImageView ivPlay;
    private SeekBar seekBar;
    private ImageView seekBarDrawable;
    private TextView tvTimeTotal;
    /**
     * The song the footer controls refer to. onPlayEffect compares it with the tapped row to
     * choose between toggling the same recording and switching to another.
     */
    private SongObject mCurrentSong;
    /**
     * The one live player. createDBMedia releases the old instance before making a new one, and
     * the footer listeners read this field at click time, so they always act on the current
     * player.
     */
    private DBMediaPlayer mDBMedia;
    /**
     * Set while the BASS device is initialised, so repeated onResume calls do not call BASS_Init
     * again.
     */
    private boolean isInit;
    private ProgressDialog mProgressDialog;
    private RelativeLayout mainView;
    InterstitialUtils interstitialUtils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // With FLAG_LAYOUT_NO_LIMITS the layout extends under the status and navigation bars;
            // the padding set at the end of onCreate moves the content back out from under them.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        NikUnity.initialize(this);
        interstitialUtils=new InterstitialUtils(this);
        setContentView(R.layout.activity_my_audio);
        initView();
        startGetAllFile();
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startMain = new Intent(MyAudioActivity.this,RecordingActivity.class);
                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
                finish();
            }
        });
        // This listener replaces the one set just above, so the back arrow runs the same
        // ad-then-finish flow as the system back button.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Padding is the system bar heights in pixels, or 0 for a bar whose dimension the platform
        // does not define.
        mainView.setPadding(0,getStatusBarHeight(),0,getNavigationBarHeight());
    }

    /**
     * Looks up the platform's "status_bar_height" dimension by name; getIdentifier returns 0 when
     * no such resource exists, and the height then stays 0.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }
    public int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if(resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }
    /**
     * Back does not finish at once: the activity closes only after the interstitial is closed, or
     * after the fallback ad when the interstitial fails. onAdInstallClick leaves the activity
     * open.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(MyAudioActivity.this, "please wait", Toast.LENGTH_SHORT).show();
        interstitialUtils.show(new InterstialListner() {
            @Override
            public void onAdCloseClick() {
               MyAudioActivity.this.finish();
            }

            @Override
            public void onAdInstallClick() {
            }

            @Override
            public void onAdFailedClick() {
                NikUnity.openUnityInter(MyAudioActivity.this, new NikUnity.UnityListner() {
                    @Override
                    public void onAdCloseorFinish() {
                        finish();
                    }
                });
            }
        });

    }

    private void startGetAllFile() {
        new DBTask(new IDBTaskListener() {
            @Override
            public void onPreExcute() {
                showLoading();
            }

            @Override
            public void onDoInBackground() {
                // Creates the folder on first run so listFiles has a directory to read. If
                // listFiles returns null or an empty array, mListSongObjects stays null and
                // onPostExcute hides the list.
                File fPath = new File(Environment.getExternalStorageDirectory(), "FunnyVoice");

                if (!fPath.exists()) {
                    fPath.mkdirs();
                }
                //get file record
                File[] files = fPath.listFiles();
                if (files != null && files.length > 0) {
                    mListSongObjects = new ArrayList<>();
                    for (File file : files) {
                        String fileName = file.getName();
                        if (!StringUtils.isEmptyString(fileName)) {
                            // Only names ending in .mp3 or .wav are kept; the display name drops
                            // every occurrence of both extensions, so "take.mp3" becomes "take".
                            if(fileName.endsWith(".mp3")||fileName.endsWith(".wav")) {
                                String name = fileName.replace(".mp3", "").replace(".wav", "");
                                Date date = new Date(file.lastModified());
                                String path = file.getAbsolutePath();
                                // Duration in milliseconds read from the file's metadata, or 0
                                // when it cannot be read.
                                long duration = getFileDuration(file);
                                SongObject songObject = new SongObject(name, date, path, duration);
                                mListSongObjects.add(songObject);
                            }
                        }
                    }
                    // Sorts by last-modified date, newest first: rhs is compared with lhs, so a
                    // file saved today comes before one from yesterday.
                    Collections.sort(mListSongObjects, new Comparator<SongObject>() {
                        @Override
                        public int compare(SongObject lhs, SongObject rhs) {
                            return rhs.getDate().compareTo(lhs.getDate());
                        }
                    });
                }
            }

            @Override
            public void onPostExcute() {
                hideLoading();
                // The list is null when the folder was empty and empty when it held no .mp3 or
                // .wav files; both cases hide the RecyclerView.
                if (mListSongObjects == null || mListSongObjects.size() == 0) {
                    rcvAudio.setVisibility(View.GONE);
                } else {
                    audioAdapter = new MyAudioAdapter(MyAudioActivity.this, mListSongObjects, new MyAudioAdapter.OnGalleryListener() {
                        @Override
                        public void onPlayEffect(SongObject songObject) {
                                // Three cases. Tapping the current song while it plays pauses it.
                                // Tapping it while paused builds a fresh player and plays from the
                                // start. Tapping another song, or the first tap, makes that song
                                // current and plays it. Before a song starts, every row's playing
                                // flag is cleared so that only one row shows as playing.
                                if (mCurrentSong != null) {
                                    if (mCurrentSong.equals(songObject)) {
                                        if (songObject.isPlaying()) {
                                            songObject.setPlaying(false);
                                            if (mDBMedia != null) {
                                                mDBMedia.pauseAudio();
                                                ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                                                removeHandleProgress();
                                            }
                                        } else {
                                            bottomFooter.setVisibility(View.VISIBLE);
                                            for (SongObject songObject1 : mListSongObjects) {
                                                songObject1.setPlaying(false);
                                            }
                                            songObject.setPlaying(true);
                                            createDBMedia(songObject);
                                            if (mDBMedia != null) {
                                                if (mDBMedia.isPlaying()) {
                                                    mDBMedia.seekTo(0);
                                                }
                                                ivPlay.setImageResource(R.drawable.ic_baseline_pause_24);
                                                mDBMedia.startAudio();
                                                // The seek bar's range comes from the player's
                                                // duration, in the same units as getCurrrentPostion,
                                                // so progress and position can be exchanged
                                                // directly.
                                                seekBar.setMax(mDBMedia.getDuration());
                                                updateTimePlayer();
                                            }
                                        }
                                    } else {
                                        bottomFooter.setVisibility(View.VISIBLE);
                                        mCurrentSong = songObject;
                                        for (SongObject songObject1 : mListSongObjects) {
                                            songObject1.setPlaying(false);
                                        }
                                        songObject.setPlaying(true);
                                        createDBMedia(songObject);
                                        if (mDBMedia != null) {
                                            if (mDBMedia.isPlaying()) {
                                                mDBMedia.seekTo(0);
                                            }
                                            ivPlay.setImageResource(R.drawable.ic_baseline_pause_24);
                                            mDBMedia.startAudio();
                                            seekBar.setMax(mDBMedia.getDuration());
                                            updateTimePlayer();
                                        }
                                    }
                                } else {
                                    bottomFooter.setVisibility(View.VISIBLE);
                                    mCurrentSong = songObject;
                                    for (SongObject songObject1 : mListSongObjects) {
                                        songObject1.setPlaying(false);
                                    }
                                    songObject.setPlaying(true);
                                    createDBMedia(songObject);
                                    if (mDBMedia != null) {
                                        if (mDBMedia.isPlaying()) {
                                            mDBMedia.seekTo(0);
                                        }
                                        ivPlay.setImageResource(R.drawable.ic_baseline_pause_24);
                                        mDBMedia.startAudio();
                                        seekBar.setMax(mDBMedia.getDuration());
                                        updateTimePlayer();
                                    }
                                }

                                // The footer listeners are set again on each tap.
                                // onMediaCompletion clears the seek listener, so this restores it
                                // for the next playback.
                                ivPlay.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mDBMedia != null) {
                                            if (mDBMedia.isPlaying()) {
                                                removeHandleProgress();
                                                mDBMedia.pauseAudio();
                                                ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                                            } else {
                                                mDBMedia.resumeAudio();
                                                updateTimePlayer();
                                                ivPlay.setImageResource(R.drawable.ic_baseline_pause_24);
                                            }
                                        }

                                    }
                                });
                                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                        // Stops the one-second updates while the thumb is dragged,
                                        // so the Runnable does not move the bar under the user's
                                        // finger.
                                        removeHandleProgress();
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                        int currentPostion = seekBar.getProgress();
                                        mDBMedia.seekTo(currentPostion);
                                        // The position is multiplied by 1000 before formatting: a
                                        // seek to 75 becomes 75000 milliseconds. updateTimePlayer
                                        // then restarts the tick chain, which only continues if
                                        // the player is playing.
                                        tvTimeTotal.setText(MyAudioAdapter.convertMillisecondsToMinForm(currentPostion * 1000L));
                                        updateTimePlayer();
                                    }
                                });
                            }



                        @Override
                        public void onShareEffect(SongObject songObject) {

                        }

                    });
                    rcvAudio.setLayoutManager(new LinearLayoutManager(MyAudioActivity.this, LinearLayoutManager.VERTICAL, false));
                    rcvAudio.setAdapter(audioAdapter);
                }
            }
        }).execute();
    }

    /**
     * Cancels any open dialog first, so repeated calls never stack two loading dialogs.
     */
    public void showLoading() {
        hideLoading();
        mProgressDialog = CommonUtils.showLoadingDialog(MyAudioActivity.this);
    }

    public void hideLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    /**
     * Removes the pending updateSeekBar tick from the time label's queue. Any exception is
     * swallowed, so this can be called when nothing is posted.
     */
    public void removeHandleProgress() {
        try {
            tvTimeTotal.removeCallbacks(updateSeekBar);
        } catch (Exception e) {
        }
    }
    private Runnable updateSeekBar = new Runnable() {
        @Override
        public void run() {
            updateTimePlayer();
        }
    };
    /**
     * Runs one tick: if the player is playing, it copies the position to the seek bar and label,
     * then posts itself again after 1000 ms. Removing pending callbacks first keeps a single chain
     * alive even when it is started from several places. When playback stops, no new tick is
     * posted and the chain ends.
     */
    public void updateTimePlayer() {
        boolean isPlaying = false;
        try {
            if (mDBMedia != null) {
                isPlaying = mDBMedia.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isPlaying) {
            removeHandleProgress();
            int currentPostion = mDBMedia.getCurrrentPostion();
            seekBar.setProgress(currentPostion);
            tvTimeTotal.setText(MyAudioAdapter.convertMillisecondsToMinForm(currentPostion * 1000L));
            tvTimeTotal.postDelayed(updateSeekBar, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; onInitAudioDevice returns at once when the device is already
        // initialised.
        onInitAudioDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen hides the footer and pauses audio. The player is kept, and the next
        // tap on a row rebuilds it.
        bottomFooter.setVisibility(View.GONE);
        if (mDBMedia != null) {
            resetStateAudio();
        }
    }

    @Override
    protected void onDestroy() {
        if (mDBMedia != null) {
            mDBMedia.releaseAudio();
        }
        if (mListSongObjects != null) {
            mListSongObjects.clear();
            mListSongObjects = null;
        }
        // Unloads every BASS plugin (handle 0) and then frees the device set up in
        // onInitAudioDevice, after the player has been released.
        BASS.BASS_PluginFree(0);
        BASS.BASS_Free();
        super.onDestroy();
    }

    /**
     * Clears every row's playing flag and refreshes the adapter so the row icons match; only
     * pauses if audio is actually playing.
     */
    private void resetStateAudio() {
        for (SongObject songObject : mListSongObjects) {
            songObject.setPlaying(false);
        }
        if (audioAdapter != null) {
            audioAdapter.notifyDataSetChanged();
        }
        if (mDBMedia != null && mDBMedia.isPlaying()) {
            mDBMedia.pauseAudio();
        }
    }

    /**
     * Does nothing for an empty path, which leaves mDBMedia as it was. Otherwise the previous
     * player is released before the new one is prepared, so two decoders are never held at once.
     */
    private void createDBMedia(SongObject songObject) {
        if (!StringUtils.isEmptyString(songObject.getPath())) {
            if (mDBMedia != null) {
                mDBMedia.releaseAudio();
                mDBMedia = null;
            }
            mDBMedia = new DBMediaPlayer(songObject.getPath());
            mDBMedia.prepareAudio();
            mDBMedia.setReverse(false);
            mDBMedia.setOnDBMediaListener(new IDBMediaListener() {

                @Override
                public void onMediaError() {
                    // On error the footer is hidden and the seek updates stop, but the rows'
                    // playing flags are left unchanged.
                    bottomFooter.setVisibility(View.GONE);
                    ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                    removeHandleProgress();
                }

                @Override
                public void onMediaCompletion() {
                    for (SongObject songObject : mListSongObjects) {
                        songObject.setPlaying(false);
                    }
                    bottomFooter.setVisibility(View.GONE);
                    ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                    removeHandleProgress();
                    seekBar.setProgress(0);
                    seekBar.setOnSeekBarChangeListener(null);
                    tvTimeTotal.setText("00:00");
                }
            });

        }
    }

    /**
     * Builds an android.resource URI from a raw resource name. getIdentifier returns 0 for an
     * unknown name, so the URI then ends in "/0".
     */
    public String getPath(String name) {
        return "android.resource://com.melvalia.voice/" + getResources().getIdentifier(name, "raw", "com.melvalia.voice");
    }

    /**
     * isInit is set before BASS_Init and reset on failure, so a failed start is retried on the
     * next onResume. Device -1 is the default output, at 44100 Hz with no flags. On success the
     * bass_fx plugin is loaded from the app's native library directory.
     */
    public void onInitAudioDevice() {
        if (!isInit) {
            isInit = true;
            if (!BASS.BASS_Init(-1, 44100, 0)) {
                new Exception("TAG Can't initialize device").printStackTrace();
                isInit = false;
            } else {
                BASS.BASS_PluginLoad(getApplicationInfo().nativeLibraryDir + "/libbass_fx.so", 0);
            }
        }
    }

    /**
     * Reads the duration metadata through a file descriptor and returns it in milliseconds. Any
     * failure returns 0, including a missing duration key, where parseLong(null) throws
     * NumberFormatException. The finally block releases the retriever and closes the stream on
     * every path.
     */
    public long getFileDuration(File path) {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        FileInputStream inputStream = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            inputStream = new FileInputStream(path.getAbsolutePath());
            mediaMetadataRetriever.setDataSource(inputStream.getFD());

            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong(duration);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Reads the same duration key through a file Uri, but passes exceptions to the caller instead
     * of returning 0.
     */
    private long getDuration(File file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, Uri.fromFile(file));
        String out = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long timeInMillisec = Long.parseLong(out);
        retriever.release();
        return timeInMillisec;
    }

    /**
     * Must run after setContentView, and before startGetAllFile and the listeners in onCreate,
     * which use these fields.
     */
    private void initView() {
        topHeader = findViewById(R.id.top_header);
        ivBack = findViewById(R.id.iv_back);
        tvHeader = findViewById(R.id.tv_header);
        viewBorder = findViewById(R.id.view_border);
        rcvAudio = findViewById(R.id.rcv_audio);
        bottomFooter = findViewById(R.id.bottom_footer);
        ivPlay = findViewById(R.id.ivPlay);
        seekBar = findViewById(R.id.seek_bar);
        seekBarDrawable = findViewById(R.id.seek_bar_drawable);
        tvTimeTotal = findViewById(R.id.tv_time_total);
        mainView=findViewById(R.id.main_view);

    }
}
