/*
 * Drives a single-screen voice recorder. Four integer states (0 idle, 1 recording, 2 paused, 3
 * resumed) turn button taps into AudioRecording calls, and a one-second Timer updates the
 * elapsed-time label. The listener handed to the recorder creates the output file and, on stop,
 * either registers it with MediaStore and opens EffectsActivity or deletes it. On first launch a
 * chain of three intro dialogs runs, and the last one can start a subscription purchase; the back
 * key instead opens a full-screen offer dialog with a 60-second countdown. Purchase results arrive
 * in onPurchasesUpdated, which uses the from field set by whichever dialog started the flow.
 */
package com.melvalia.voice;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.melvalia.voice.adapter.IntroSliderAdapter;
import com.melvalia.voice.adapter.SliderModel;
import com.melvalia.voice.ads.BannerUtil;
import com.melvalia.voice.billing.InAppManager;
import com.melvalia.voice.billing.NBranch;
import com.melvalia.voice.intro.IntroScreenOneDialog;
import com.melvalia.voice.intro.IntroScreenThreeDialog;
import com.melvalia.voice.intro.IntroScreenTwoDialog;
import com.melvalia.voice.utils.AudioChunk;
import com.melvalia.voice.utils.AudioRecording;
import com.melvalia.voice.utils.CommonUtils;
import com.melvalia.voice.utils.CustomAlphaScalePageTransformer;
import com.melvalia.voice.utils.MemoryUtils;
import com.melvalia.voice.utils.OnAudioRecordListener;
import com.melvalia.voice.utils.PreferenceManager;
import com.melvalia.voice.utils.TinyDb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The activity is passed as both arguments of InAppManager in onCreate and receives billing
 * results through onPurchasesUpdated.
 */
public class RecordingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to requestPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 2731;
    /**
     * Wall-clock milliseconds at which the current recording segment began; increaseTimeCount adds
     * the span since then to duration, so every new segment must reset it.
     */
    public long startTime;
    /**
     * Drives the elapsed-time label; startTimerRecord replaces it and stopTimerRecord cancels it,
     * and the offer dialog's close paths cancel it too.
     */
    public Timer timer;

    /**
     * 0 idle, 1 recording, 2 paused, 3 resumed after a pause; only changeToState writes it, after
     * running that transition's side effects.
     */
    private int state = 0;

    /**
     * Null while idle: both stop methods clear it, and setUp or startRecordAudio create a new one.
     */
    private AudioRecording recorder;
    /**
     * Period of timerTask in milliseconds; each tick adds one to timeEllased, so the label counts
     * whole seconds.
     */
    private static final long TIME_DELAY = 1000 ;
    private TimerTask timerTask;
    private TextView recordingTime;
    private FrameLayout recordLayout;
    private ImageView playPauseRecording;
    private ImageView resetRecording;
    private ImageView recordButton;
    private View myAudio;
    private View localFiles;
    private RelativeLayout adcontainer;
    private RelativeLayout mainView;
    private TextView titleView;
    private ImageView bannerEffect;
    /**
     * Read in onAudioRecordStopped: true keeps the take and hands it to finishRecordAudio, false
     * deletes the file.
     */
    public boolean enableSaveFile = true;
    /**
     * Set by every transition into state 0; finishRecordAudio opens EffectsActivity only while it
     * is true.
     */
    private boolean isGoToEffect = false;
    private boolean isResumeLater = false;
    /**
     * True while paused; the timer task skips its tick while it is set, so the label freezes.
     * Written by changeToState and by the recorder's pause and resume callbacks.
     */
    public boolean pauseRecord = false;
    /**
     * Recorded milliseconds summed over segments, excluding paused spans; saveAudioInfo stores it
     * in the DURATION column and then resets it.
     */
    public long duration;
    /**
     * The current take, created in onAudioStartRecord; null after saving or when creation failed.
     */
    public File outFileAudio;
    private TextView titleStartRecordings;
    private String button;
    private InAppManager inAppManager;
    private TinyDb tinyDb;
    /**
     * Which UI started the purchase: 1 the third intro screen, 2 the offer dialog, 0 neither;
     * onPurchasesUpdated picks the analytics event from it.
     */
    private int from=0;
    /**
     * The offer dialog's 60-second countdown, reassigned each time showFirstPay runs.
     */
    private CountDownTimer offerTimer;
    private int close=1;

    /**
     * TinyDb and inAppManager are created before anything else because the intro and offer dialogs
     * use inAppManager. The layout and initView must precede setUp and the click listeners, since
     * both dereference the view fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content extend under the status and navigation bars; the padding applied at the end
        // of onCreate offsets mainView by their heights.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        tinyDb = new TinyDb(this);
        inAppManager = new InAppManager(this, this);
        setContentView(R.layout.activity_recording_main);
        initView();

        // Each intro flag is written before its dialog shows, so a screen appears at most once
        // even if the app closes mid-chain. The second screen opens only from the first screen's
        // close callback, and the third only from the second's.
        if (!PreferenceManager.getInstance().getBoolean("isFirstScreen")) {
            PreferenceManager.getInstance().putBoolean("isFirstScreen", true);
            IntroScreenOneDialog introOneDialog = new IntroScreenOneDialog(new IntroScreenOneDialog.Callback() {
                @Override
                public void OnClose() {
                    if (!PreferenceManager.getInstance().getBoolean("isSecondScreen")) {
                        PreferenceManager.getInstance().putBoolean("isSecondScreen", true);
                        IntroScreenTwoDialog introTwoDialog = new IntroScreenTwoDialog(new IntroScreenTwoDialog.Callback() {
                            @Override
                            public void OnClose() {
                                // OnResult records the lead click, marks the third screen seen and
                                // starts the monthly subscription with from set to 1, so
                                // onPurchasesUpdated reports it as a lead purchase. OnClose does
                                // nothing.
                                IntroScreenThreeDialog introThreeDialog = new IntroScreenThreeDialog(inAppManager, new IntroScreenThreeDialog.Callback() {
                                    @Override
                                    public void OnResult() {
                                        NBranch.Event(RecordingActivity.this, "lead_click");
                                        PreferenceManager.getInstance().putBoolean("isThirdScreen", true);
                                        button = "guide_subscribe_button";
                                        from=1;
                                        inAppManager.startPurchaseFlow("funnyvoice.monthly.com");
                                    }

                                    @Override
                                    public void OnClose() {

                                    }

                                });
                                // Non-cancelable, so the dialog closes only through its own
                                // callbacks, and those callbacks continue the chain.
                                introThreeDialog.setCancelable(false);
                                introThreeDialog.show(getSupportFragmentManager().beginTransaction(), IntroScreenOneDialog.TAG);
                            }
                        });
                        introTwoDialog.setCancelable(false);
                        introTwoDialog.show(getSupportFragmentManager().beginTransaction(), IntroScreenOneDialog.TAG);
                    }
                }
            });
            introOneDialog.setCancelable(false);
            introOneDialog.show(getSupportFragmentManager().beginTransaction(), IntroScreenOneDialog.TAG);
        }
        // Disables the controls and re-enables recording only when permissions are already held;
        // otherwise it requests them, and onRequestPermissionsResult calls setUp again after a
        // full grant.
        setUp();


        BannerUtil.Admob(this, adcontainer);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRecord();
            }
        });
        playPauseRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPausePlay();
            }
        });
        resetRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRestart();
            }
        });
        myAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSeeAll();
            }
        });
        localFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickImportAudio();
            }
        });


        // Offsets mainView by the status bar height at the top and the navigation bar height at
        // the bottom, compensating for FLAG_LAYOUT_NO_LIMITS.
        mainView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
    }


    /**
     * Back never finishes the activity here; it opens the offer dialog instead.
     */
    @Override
    public void onBackPressed() {
        showFirstPay();
    }

    /**
     * Builds a full-screen, non-cancelable offer dialog with a three-card carousel, a subscribe
     * button and a 60-second countdown. The subscribe button starts the purchase with from set to
     * 2. A close icon is revealed only after 3 seconds.
     */
    public void showFirstPay() {
        Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The window stays non-focusable while it is configured; the flag is cleared on the last
        // line, after show().
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        NBranch.Event(this, "exit_view");
        // Hides the status and navigation bars; sticky immersive mode lets a swipe reveal them
        // only briefly.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above the dialog may draw into the display cutout along the short
            // edges.
            dialog.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_payment);
        FrameLayout freeTrySubscribe = dialog.findViewById(R.id.free_try_subscribe);
        FrameLayout container = dialog.findViewById(R.id.container);
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        TextView textView = dialog.findViewById(R.id.policy);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        FrameLayout mainView = dialog.findViewById(R.id.main_view);
        TextView timerText = dialog.findViewById(R.id.timer_text);
        ViewPager viewPager = dialog.findViewById(R.id.view_pager);
        // Starts hidden; the main-looper handler below shows it after 3000 ms.
        ivClose.setVisibility(View.GONE);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                ivClose.setVisibility(View.VISIBLE);
            }
        }, 3000);

        freeTrySubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                from=2;
                NBranch.Event(RecordingActivity.this, "exit_click");
                inAppManager.startPurchaseFlow("funnyvoice.monthly.com");
            }
        });
        // Offer countdown shown as mm:ss:centiseconds
        offerTimer = new CountDownTimer(60 * 1000, 10) {
            public void onTick(long millisUntilFinished) {
                // Ticks every 10 ms. For example, with millisUntilFinished = 45678: minutes 0 − 0
                // → "00"; seconds 45 − 0 → "45"; (45678 − 45000) / 10 = 67 → "67"; the text reads
                // " 00:45:67 ".
                timerText.setText(" " + String.format("%1$02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))) + ":" + String.format("%1$02d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))) + ":" + String.format("%1$02d", (TimeUnit.MILLISECONDS.toMillis(millisUntilFinished) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished))) /10) + " ");

            }

            public void onFinish() {
                if (timer != null) {
                    timer.cancel();
                }
                close = 2;
                onBackPressed();

            }
        };
        offerTimer.start();
        // Screen width sets the pager padding so neighbouring cards peek in. A 1080 px wide screen
        // gives 240 px on the left (1080 / 4.5) and 270 px on the right.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        IntroSliderAdapter adapter = new IntroSliderAdapter(getCards(), this,inAppManager);

        // The limit equals the card count (3), so all pages stay created; getCards builds a fresh
        // list on each call.
        viewPager.setOffscreenPageLimit(getCards().size());
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(false, new CustomAlphaScalePageTransformer());
        viewPager.setPadding((int) (width / 4.5), 0, width / 4, 0);
        // With clipping off, the side cards draw into the padding area.
        viewPager.setClipChildren(false);
        viewPager.setClipToPadding(false);

        ivClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (timer != null) {
                    timer.cancel();
                }
                close = 2;
                dialog.dismiss();
                onBackPressed();
            }
        });
        // Opens on the middle card, index 1 of the three.
        viewPager.setCurrentItem(1);

        // Returns true for every key, so the dialog consumes them all. Only a completed,
        // non-cancelled back release acts: it cancels the timer, sets close to 2 and dismisses the
        // dialog before calling onBackPressed.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    close = 2;
                    dialog.dismiss();
                    onBackPressed();

                }
                return true;
            }
        });
        dialog.show();
        // While FLAG_NOT_FOCUSABLE is set the window gets no key events, so clearing it here lets
        // the key listener above see the back key.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Each card holds an image, a title and the free-trial string.
     */
    private List<SliderModel> getCards() {
        List<SliderModel> cards = new ArrayList<>();
        cards.add(new SliderModel(R.mipmap.ic_paypage_one_slider_three, "All Voice Effects", getString(R.string._3_days_free)));
        cards.add(new SliderModel(R.mipmap.ic_paypage_one_slider_two, "NO ads", getString(R.string._3_days_free)));
        cards.add(new SliderModel(R.mipmap.ic_paypage_one_slider_one, "Easily change your voice", getString(R.string._3_days_free)));
        return cards;
    }

    /**
     * Looks up the platform dimen by name; getIdentifier returns 0 when it is absent, and the
     * result then stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same lookup for the navigation bar height; returns 0 when the resource is not found.
     */
    public int getNavigationBarHeight() {
        Resources resources = getResources();

        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }

        return 0;
    }

    /**
     * True only when storage read, storage write and record-audio are all granted; setUp uses it
     * to decide whether to create the recorder.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED
               && result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The array order fixes the grantResults indices read in onRequestPermissionsResult: 0
        // read, 1 write, 2 record.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An interrupted request delivers empty arrays; then no toast shows and the controls
            // stay disabled.
            if (grantResults.length > 0) {
                boolean readAccpeted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean recordAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                // Only a full grant reruns setUp, which creates the recorder and enables the
                // record button.
                if (readAccpeted && writeAccepted && recordAccepted) {
                    Toast.makeText(this, "Thank you!", Toast.LENGTH_SHORT).show();
                    setUp();
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    public void onClickImportAudio() {

        Intent intent = new Intent(this, LocalAudioActivity.class);
        // With CLEAR_TOP, if LocalAudioActivity is already in the task, the activities above it
        // are finished and it comes to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    public void onClickSeeAll() {

        Intent intent = new Intent(this, MyAudioActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Discards the current take and starts a new one. Returns without action when idle or when
     * there is no recorder.
     */
    public void onClickRestart() {
        if (state == 0 || recorder == null) {
            return;
        }
        // Must precede changeToState(0), because stopping leads to onAudioRecordStopped, which
        // reads this flag and deletes the file instead of saving it.
        enableSaveFile = false;
        changeToState(0);
        duration = 0;
        // The new take starts counting from now, with duration already cleared.
        startTime = new Date().getTime();
        changeToState(1);
    }

    /**
     * Toggles record and stop. From idle it checks free storage and starts a take with a fresh
     * startTime. Otherwise it counts the running segment and stops with saving enabled.
     */
    public void onClickRecord() {
        if (state == 0) {
            if (MemoryUtils.isInsufficientStorageAvailable()) {
                onError("Out of memory");
                return;
            }
            startTime = new Date().getTime();
            changeToState(1);
        } else {
            // In state 2 the segment was already added when pausing, so adding again would count
            // the paused span.
            if (state == 1 || state == 3) {
                increaseTimeCount();
            }
            enableSaveFile = true;
            changeToState(0);
        }
    }

    /**
     * Branches on pauseRecord, not state. Example: record at 0 ms, pause at 5000 (duration 5000),
     * resume at 8000 (startTime 8000), stop at 10000, which adds 2000 for a duration of 7000.
     */
    private void onClickPausePlay() {
        if (pauseRecord) {
            startTime = new Date().getTime();
            changeToState(3);
            return;
        }
        if (state == 1 || state == 3) {
            increaseTimeCount();
        }
        changeToState(2);
    }

    /**
     * Builds an android.resource URI for a raw resource looked up by name; an unknown name puts id
     * 0 into the URI.
     */
    public String getPath(String name) {
        return "android.resource://com.melvalia.voice/" + getResources()
                .getIdentifier(name, "raw", "com.melvalia.voice");
    }

    /**
     * All three controls start disabled, and only the record button is re-enabled. Pause and reset
     * wait until onAudioStartRecord has created the output file.
     */
    public void setUp() {
        resetRecording.setEnabled(false);
        playPauseRecording.setEnabled(false);
        recordButton.setEnabled(false);

        if (checkPermission()) {
            recorder = new AudioRecording();
            recordButton.setEnabled(true);
        } else {
            requestPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((state == 2) && isResumeLater) {
            onClickPausePlay();
            isResumeLater = false;
        }
        stopRecordAudioWithoutCB();
        if (outFileAudio != null && outFileAudio.exists()) {
            outFileAudio.delete();
        }
        startTime = new Date().getTime();
        duration = 0;
        recordingTime.setText("00:00");
        playPauseRecording.setImageResource(R.mipmap.ic_recording_play);
        changeToState(0);
    }

    /**
     * Adds the wall-clock time since startTime; callers reset startTime when a segment begins, or
     * the same span would be added twice.
     */
    private void increaseTimeCount() {
        duration += new Date().getTime() - startTime;
    }

    /**
     * Runs the side effects of entering newState and then stores it; values outside 0–3 only
     * update state. Entering 0 stops the recorder, 1 starts a new take through startRecording, and
     * 2 and 3 pause and resume the existing recorder.
     */
    public void changeToState(int newState) {
        long stopTime = new Date().getTime();
        switch (newState) {
            case 0:
                // finishRecordAudio reads this flag when the stop callback saves the take.
                isGoToEffect = true;
                stopRecordAudio();
                pauseRecord = false;
                recordButton.setImageResource(R.mipmap.ic_recording_start);
                break;
            case 1:
                pauseRecord = false;
                startRecording();
                recordButton.setImageResource(R.mipmap.ic_recording_stop);
                playPauseRecording.setImageResource(R.mipmap.ic_recording_pause);
                break;
            case 2:
                pauseRecord = true;
                if (recorder != null) {
                    recorder.pauseRecord();
                }
                // Reset becomes available once paused; the record button stays selected, showing
                // that a take is in progress.
                resetRecording.setEnabled(true);
                playPauseRecording.setSelected(true);
                recordButton.setSelected(true);
                playPauseRecording.setImageResource(R.mipmap.ic_recording_play);
                break;
            case 3:
                pauseRecord = false;
                if (recorder != null) {
                    recorder.resumeRecord();
                }
                resetRecording.setEnabled(true);
                playPauseRecording.setSelected(false);
                recordButton.setSelected(true);
                playPauseRecording.setImageResource(R.mipmap.ic_recording_pause);
                break;
        }
        state = newState;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * A new listener is created for each take, so its currentStartTime starts at 0 and it is
     * attached through startRecordAudio.
     */
    public void startRecording() {
        OnAudioRecordListener onAudioRecordListener = new OnAudioRecordListener() {
            private long currentStartTime = 0;

            @Override
            public File onAudioStartRecord() {
                currentStartTime = 0;
                outFileAudio = new File(CommonUtils.getNewRecordFilePath());
                outFileAudio.setReadable(true);
                outFileAudio.setWritable(true);
                if (!outFileAudio.exists()) {
                    // Creates missing parent folders; a failure clears the file, stops the
                    // recorder and shows an error.
                    if (!outFileAudio.getParentFile().exists() && !outFileAudio.getParentFile().mkdirs()) {
                        outFileAudio = null;
                        stopRecordAudio();
                        onError("Cannot create folders to save audio. Please try again");
                        return null;
                    }
                    try {
                        if (!outFileAudio.createNewFile()) {
                            outFileAudio = null;
                            stopRecordAudio();
                            onError("Cannot create file to save audio. Please try again");
                            return null;
                        }
                        resetRecording.setEnabled(true);
                        playPauseRecording.setEnabled(true);
                        playPauseRecording.setSelected(false);
                        recordButton.setSelected(true);
                        recordingTime.setEnabled(true);
                        startTimerRecord();
                        return outFileAudio;
                    } catch (IOException e) {
                        outFileAudio = null;
                        onError("Error: " + e.getLocalizedMessage() + ". Please try again");
                    }
                }
                stopRecordAudio();
                return null;
            }

            @Override
            public void onAudioRecordStopped() {
                resetRecording.setEnabled(false);
                playPauseRecording.setEnabled(false);
                recordButton.setSelected(false);
                recordingTime.setEnabled(false);
                if (enableSaveFile) {
                    finishRecordAudio();
                } else {
                    if (outFileAudio != null && outFileAudio.exists()) {
                        outFileAudio.delete();
                    }
                }
            }

            @Override
            public void onAudioRecordRunning(AudioChunk audioChunk) {
                long currentTime = System.currentTimeMillis();
                long timeInter = currentTime - currentStartTime;
                if (currentStartTime == 0) {
                    currentStartTime = System.currentTimeMillis();
                }
                if (timeInter >= 60) {
                    currentStartTime = System.currentTimeMillis();
                    audioChunk.maxAmplitude();
                }
            }

            @Override
            public void onAudioRecordResumed() {
                pauseRecord = false;
            }

            @Override
            public void onAudioRecordPaused() {
                pauseRecord = true;
            }
        };
        startRecordAudio(onAudioRecordListener);
    }

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null message falls back to a generic text.
     */
    public void onError(String message) {
        if (message != null) {
            showToast(message);
        } else {
            showToast("Some Error");
        }
    }

    public void onError(int idStringRes) {
        onError(getString(idStringRes));
    }

    /**
     * Whole seconds counted by the timer task since startTimerRecord; incremented on the Timer
     * thread and read on the UI thread in the posted runnable.
     */
    public int timeEllased;

    /**
     * Cancels any previous timer, resets the count, and schedules a task on a new Timer that runs
     * at once and then every 1000 ms. The first tick makes the count 1, so the label shows "00:01"
     * as the take starts. Ticks do nothing while paused or while an existing recorder is not
     * recording.
     */
    public void startTimerRecord() {
        stopTimerRecord();
        timeEllased=0;
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                if (!pauseRecord) {
                    if (recorder == null || recorder.isRecording()) {
                        timeEllased++;
                        if (recordingTime != null) {
                            // TimerTask runs off the UI thread, so the label is updated through
                            // View.post.
                            recordingTime.post(new Runnable() {
                                public void run() {
                                    String formatMilli = miliSecondsToTimeString(timeEllased * 1000);
                                    if (recordingTime != null) {
                                        recordingTime.setText(formatMilli);
                                    }
                                }
                            });
                            return;
                        }
                        // Reached only when recordingTime is null; the timer then cancels itself.
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            }
        };
        timer.schedule(timerTask, 0, TIME_DELAY);

    }


    /**
     * Example: 3725000 ms gives hour 1, remainder 125000, minute 2, remainder 5000, second 5, and
     * the result "01:02:05". An input of 65000 gives "01:05". Fractions of a second are truncated.
     */
    public static String miliSecondsToTimeString(long milliSeconds) {
        int hour = (int) (milliSeconds / 3600000);
        long remain = milliSeconds % 3600000;
        int minute = (int) (remain / 60000);
        remain = remain % 60000;
        int second = (int) (remain / 1000);

        String hh = "";
        String mm = "";
        String ss = "";
        if (hour < 10) {
            hh = "0" + hour;
        } else {
            hh += hour;
        }
        if (minute < 10) {
            mm = "0" + minute;
        } else {
            mm += minute;
        }
        if (second < 10) {
            ss = "0" + second;
        } else {
            ss += second;
        }
        String result = "";
        // Hours appear only when they are nonzero.
        if (!hh.equals("00")) {
            result += hh + ":";
        }
        result = result + mm + ":" + ss;

        return result;

    }

    /**
     * Timer.cancel lets a task that is already running finish; cancelling timerTask as well stops
     * any further runs of it.
     */
    private void stopTimerRecord() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    /**
     * Does nothing while a recording is active. A new recorder is created when none exists, and
     * the listener is attached before start so the start callbacks reach it.
     */
    public void startRecordAudio(OnAudioRecordListener onAudioRecordListener) {

        if (recorder == null || !recorder.isRecording()) {
            if (recorder == null) {
                recorder = new AudioRecording();
            }
            recorder.setOnAudioRecordListener(onAudioRecordListener);
            recorder.startRecording();
        }
    }

    /**
     * Stops the label timer and the recorder, then drops the reference so the next start creates a
     * new AudioRecording.
     */
    public void stopRecordAudio() {
        stopTimerRecord();
        if (recorder != null) {
            recorder.stopRecording();
        }
        recorder = null;
    }

    /**
     * Same sequence as stopRecordAudio but calls stopRecordingWithoutCB; onResume uses it and then
     * deletes the file itself.
     */
    public void stopRecordAudioWithoutCB() {
        stopTimerRecord();
        if (recorder != null) {
            recorder.stopRecordingWithoutCB();
        }
        recorder = null;
    }

    /**
     * The path is read before saveAudioInfo because outFileAudio is cleared right after it;
     * EffectsActivity receives the path under "KEY_PATH_AUDIO". Any exception ends the method
     * without navigating.
     */
    public void finishRecordAudio() {
        try {
            String path = outFileAudio.getAbsolutePath();

            saveAudioInfo();
            outFileAudio = null;

            if (isGoToEffect) {
                Intent toEffects = new Intent(this, EffectsActivity.class);
                toEffects.putExtra("KEY_PATH_AUDIO", path);
                toEffects.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(toEffects);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registers the take with MediaStore under the content URI chosen for its path, then
     * broadcasts a media-scan intent for that URI. Duration is in milliseconds and is reset only
     * if everything before it succeeds.
     */
    public void saveAudioInfo() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, outFileAudio.getName());
            values.put(MediaStore.MediaColumns.DATA, outFileAudio.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, outFileAudio.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, getApplicationInfo().name);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
            values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
            Uri audioUri = MediaStore.Audio.Media.getContentUriForPath(outFileAudio.getAbsolutePath());
            getContentResolver().insert(audioUri, values);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, audioUri));
            duration = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Must run after setContentView, because the IDs resolve against activity_recording_main.
     */
    private void initView() {
        titleView = findViewById(R.id.title_view);
        bannerEffect = findViewById(R.id.banner_effect);
        titleStartRecordings = findViewById(R.id.title_start_recordings);
        recordLayout = findViewById(R.id.record_layout);
        playPauseRecording = findViewById(R.id.play_pause_recording);
        recordButton = findViewById(R.id.record_button);
        resetRecording = findViewById(R.id.reset_recording);
        localFiles = findViewById(R.id.local_files);
        myAudio = findViewById(R.id.my_audio);
        adcontainer = findViewById(R.id.adcontainer);
        recordingTime = findViewById(R.id.recording_time);
        mainView = findViewById(R.id.main_view);

    }

    /**
     * Only an OK response is handled. The "purchased" flag and the analytics event depend on at
     * least one purchase being PURCHASED. All results are passed to acknowledgement either way.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            boolean completed = hasCompletedPurchase(purchases);
            if (completed) {
                tinyDb.putBoolean("purchased", true);
                if(from==1){
                    NBranch.Event(RecordingActivity.this, "lead_purchase");
                }
                else if(from==2){
                    NBranch.Event(RecordingActivity.this, "exit_purchase");
                }
            }
            inAppManager.acknowledgement(billingResult, purchases);
            if (completed) {
                Toast.makeText(getApplicationContext(),"You are successfully Subscribed",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Null or empty lists give false; null entries and purchases in any state other than
     * PURCHASED, such as pending ones, are ignored.
     */
    private boolean hasCompletedPurchase(@Nullable List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

}
