/*
 * Shows a grid of voice effects for one recorded audio file whose path arrives in the launching
 * intent, previews each effect through a BASS-based player and exports an effected copy as a WAV
 * file. onCreate checks the file, then setupInfo either builds the grid from the effect list
 * cached in the TotalDataManager singleton or first loads that list from an asset and calls itself
 * again. Playback state is shared between the effect objects, the single preview player, and a
 * one-second polling Runnable that moves the seek bar. Locked effects open an unlock dialog that
 * starts a subscription purchase, whose result comes back through onPurchasesUpdated.
 */
package com.melvalia.voice;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.res.Resources;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.melvalia.voice.adapter.EffectsAdapter;
import com.melvalia.voice.adapter.MyAudioAdapter;
import com.melvalia.voice.basseffect.DBMediaPlayer;
import com.melvalia.voice.basseffect.IDBMediaListener;
import com.melvalia.voice.billing.InAppManager;
import com.melvalia.voice.dataMng.JsonParsingUtils;
import com.melvalia.voice.dataMng.TotalDataManager;
import com.melvalia.voice.fragment.EffectUnlockDialog;
import com.melvalia.voice.object.EffectObject;
import com.melvalia.voice.soundMng.SoundManager;
import com.melvalia.voice.task.DBTask;
import com.melvalia.voice.task.IDBCallback;
import com.melvalia.voice.task.IDBTaskListener;
import com.melvalia.voice.utils.CommonUtils;
import com.melvalia.voice.utils.GridSpacingItemDecoration;
import com.melvalia.voice.utils.IOUtils;
import com.melvalia.voice.utils.Measure;
import com.melvalia.voice.utils.StringUtils;
import com.melvalia.voice.utils.TinyDb;
import com.un4seen.bass.BASS;

import io.branch.referral.util.BranchEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own billing listener, so InAppManager is created with this activity as both context
 * and purchase callback.
 */
public class EffectsActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private SoundManager mSoundMng;
    private ProgressDialog mProgressDialog;
    /**
     * Source file path from the intent; both the preview player and each export player open this
     * same file.
     */
    public String mPathAudio;
    public TotalDataManager mTotalMng;
    /**
     * Same list instance held by TotalDataManager, so flags set on its items are visible to the
     * adapter.
     */
    private List<EffectObject> mListEffectObjects;
    /**
     * Preview player; stays null until createDBMedia runs, so every use is null-checked.
     */
    private DBMediaPlayer mDBMedia;
    private EffectsAdapter effectAdapter;
    /**
     * Export directory, assigned in startSaveEffect and read later by the download callback.
     */
    private String mPath;
    private String mNameExportVoice;
    private GridLayoutManager gridLayoutManager;

    private LinearLayout topHeader;
    private ImageView ivBack, seekBarDrawable, ivPlay;
    private TextView tvAudioName, tvTimeTotal;
    private View viewBorder;
    private RecyclerView rcvEffect;
    private LinearLayout bottomFooter;
    private RelativeLayout mainView;
    private SeekBar seekBar;
    /**
     * Guards BASS initialization; set back to false when BASS_Init fails so a later call can
     * retry.
     */
    private boolean isInit = false;
    private InAppManager inAppManager;
    /**
     * Records which screen started the purchase flow; onPurchasesUpdated logs an event only when
     * it equals "effect_page".
     */
    private String button = "";
    private TinyDb tinyDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the status and navigation bars; the padding set at the end
        // of onCreate keeps content clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        tinyDb = new TinyDb(this);
        inAppManager = new InAppManager(this, this);
        setContentView(R.layout.activity_effects);
        mPathAudio = getIntent().getStringExtra("KEY_PATH_AUDIO");
        initView();
        mTotalMng = TotalDataManager.getInstance();
        mSoundMng = SoundManager.getInstance();
        // There is no return after backToHome, so the back button listener and padding below are
        // still applied while the activity finishes.
        if (StringUtils.isEmptyString(mPathAudio)) {
            backToHome();
        } else {
            File audioFile = new File(mPathAudio);
            // A path that names a directory fails here as well, not just a missing path.
            if (!(audioFile.exists() && audioFile.isFile())) {
                Toast.makeText(this, "File not found exception", Toast.LENGTH_SHORT).show();
                backToHome();
            } else {
                setupInfo();

            }
        }
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
        // Pads by the two system bar heights, since the window flags above let content draw
        // beneath the bars.
        mainView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
    }

    /**
     * Reads the platform "status_bar_height" dimension by name; an identifier of 0 means it is
     * absent, and the height is then 0.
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
     * Same lookup as getStatusBarHeight, for "navigation_bar_height"; returns 0 when the platform
     * does not define it.
     */
    public int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private void setupInfo() {
        mListEffectObjects = TotalDataManager.getInstance().getListEffectObjects();
        // An empty cache triggers startLoad, whose callback re-enters setupInfo and finds the
        // stored list; if parsing yields nothing, startLoad goes home instead of calling back, so
        // this cannot loop.
        if (mListEffectObjects == null || mListEffectObjects.size() <= 0) {
            startLoad(new IDBCallback() {
                @Override
                public void onAction() {
                    setupInfo();
                }
            });
        } else {
            effectAdapter = new EffectsAdapter(this, mListEffectObjects, new EffectsAdapter.OnEffectListener() {
                @Override
                public void onPlayEffect(EffectObject effectObject) {
                    // Taps toggle: a playing effect is paused, any other effect clears the shared
                    // state, gets its parameters applied, and starts.
                    bottomFooter.setVisibility(View.VISIBLE);
                    if (effectObject.isPlaying()) {
                        effectObject.setPlaying(false);
                        if (mDBMedia != null) {
                            mDBMedia.pauseAudio();
                            ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                            removeHandleProgress();
                        }
                    } else {
                        bottomFooter.setVisibility(View.VISIBLE);
                        // Resets the shared state in TotalDataManager before this effect is marked
                        // playing.
                        TotalDataManager.getInstance().onResetState();
                        effectObject.setPlaying(true);
                        if (mDBMedia != null) {
                            // Every effect parameter is pushed before startAudio, so switching
                            // effects replaces the previous settings instead of layering on them.
                            mDBMedia.setReverse(effectObject.isReverse());
                            mDBMedia.setAudioPitch(effectObject.getPitch());
                            mDBMedia.setAudioRate(effectObject.getRate());
                            mDBMedia.setAudioReverb(effectObject.getReverb());
                            mDBMedia.setAudioEQ(effectObject.getEq());
                            mDBMedia.setFlangerEffect(effectObject.isFlanger());
                            mDBMedia.setAudioEcho(effectObject.isEcho());
                            // Restart from the beginning, or from the end for reversed effects
                            if (mDBMedia.isPlaying()) {
                                if (!effectObject.isReverse()) {
                                    mDBMedia.seekTo(0);
                                } else {
                                    mDBMedia.seekTo(mDBMedia.getDuration());
                                }
                            }
                            ivPlay.setImageResource(R.drawable.ic_baseline_pause_24);
                            mDBMedia.startAudio();
                            // The seek bar range is set to the duration, in the same units that
                            // getCurrrentPostion and seekTo use.
                            seekBar.setMax(mDBMedia.getDuration());
                            updateTimePlayer();
                        }
                    }
                    // Both listeners are registered again on each tap because onMediaCompletion
                    // clears the seek bar listener.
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
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Stops the polling while the user drags, so the timer does not pull
                            // the thumb back.
                            removeHandleProgress();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            int progress = seekBar.getProgress();
                            mDBMedia.seekTo(progress);
                            // The position is multiplied by 1000 for the formatter, so a value of
                            // 65 becomes 65000.
                            tvTimeTotal.setText(MyAudioAdapter.convertMillisecondsToMinForm(progress * 1000L));
                            updateTimePlayer();
                        }
                    });
                    // Redraws all cells so the playing flags changed above are shown.
                    effectAdapter.notifyDataSetChanged();
                }

                @Override
                public void onDownloadEffect(EffectObject effectObject) {
                    // This name is replaced inside startSaveEffect before writing, so the check in
                    // the callback uses the name chosen there.
                    mNameExportVoice = String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis() / 1000L));
                    if (mDBMedia != null) {
                        startSaveEffect(effectObject, new IDBCallback() {
                            @Override
                            public void onAction() {
                                File dir = new File(mPath);
                                File fileOutPut = new File(dir, mNameExportVoice);
                                // Success is judged only by the output file existing; the adapter
                                // is refreshed either way.
                                if (fileOutPut.exists() && fileOutPut.isFile()) {
                                    effectObject.setDownloaded(true);
                                    Toast.makeText(EffectsActivity.this, "Success", Toast.LENGTH_SHORT).show();
                                }
                                effectAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onResult(EffectObject effectObject) {
                    // Opens for effects that need unlocking; the dialog cannot be dismissed by
                    // touch outside or back, only through its callbacks.
                    EffectUnlockDialog dialog = new EffectUnlockDialog(new EffectUnlockDialog.Callback() {
                        @Override
                        public void OnResult() {
                            // Marks the origin before starting the purchase so the billing
                            // callback can attribute it.
                            button = "effect_page";
                            inAppManager.startPurchaseFlow("funnyvoice.monthly.com");
                        }

                        @Override
                        public void OnClose() {

                        }
                    }, inAppManager);
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager().beginTransaction(), "EffectUnlockDialog");
                }
            });
            // Three columns with 12 converted through Measure.pxToDp as spacing; the decoration's
            // column count must match the GridLayoutManager's span of 3.
            GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(3, Measure.pxToDp(12, this), true);
            rcvEffect.addItemDecoration(decoration);
            gridLayoutManager = new GridLayoutManager(EffectsActivity.this, 3);
            rcvEffect.setLayoutManager(gridLayoutManager);
            rcvEffect.setAdapter(effectAdapter);
            // onInitAudioDevice runs before createDBMedia, so BASS is initialized when the preview
            // player is prepared.
            onInitAudioDevice();
            createDBMedia();
        }
    }

    /**
     * Removes any pending updateSeekBar post from tvTimeTotal's message queue; any exception is
     * ignored.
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
     * Polls once per second while audio plays, updating the bar and time text; when playback stops
     * nothing is reposted, so the loop ends by itself.
     */
    public void updateTimePlayer() {
        boolean isPlaying = false;
        try {
            isPlaying = (mDBMedia != null && mDBMedia.isPlaying());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (isPlaying) {
            // Clearing first keeps at most one pending post, even when this is called from several
            // listeners.
            removeHandleProgress();
            int currentTime = mDBMedia.getCurrrentPostion();
            seekBar.setProgress(currentTime);
            tvTimeTotal.setText(MyAudioAdapter.convertMillisecondsToMinForm(currentTime * 1000L));
            tvTimeTotal.postDelayed(updateSeekBar, 1000L);
        }
    }

    /**
     * Initializes BASS on the default device (-1) at 44100 Hz with no flags, then loads the add-on
     * libraries.
     */
    public void onInitAudioDevice() {
        if (!isInit) {
            isInit = true;
            if (!BASS.BASS_Init(-1, 44100, 0)) {
                new Exception("TAG Can't initialize device").printStackTrace();
                isInit = false;
                return;
            }
            // The BASS add-ons are shipped as native libraries of the app
            String libPath = getApplicationInfo().nativeLibraryDir;

            try {
                // Return values of the plugin loads are not checked; a failed load raises no
                // exception here.
                BASS.BASS_PluginLoad(libPath + "/libbass_fx.so", 0);
                BASS.BASS_PluginLoad(libPath + "/libbassenc.so", 0);
                BASS.BASS_PluginLoad(libPath + "/libbassmix.so", 0);
                BASS.BASS_PluginLoad(libPath + "/libbasswv.so", 0);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getPath(String name) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                "com.melvalia.voice" + "/" + getResources().getIdentifier(name, "raw", "com.melvalia.voice");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates and prepares the preview player only for a non-empty path; its listener returns the
     * footer and controls to the idle state.
     */
    private void createDBMedia() {
        if (!StringUtils.isEmptyString(mPathAudio)) {
            mDBMedia = new DBMediaPlayer(mPathAudio);
            mDBMedia.prepareAudio();
            mDBMedia.setOnDBMediaListener(new IDBMediaListener() {
                @Override
                public void onMediaError() {
                    bottomFooter.setVisibility(View.GONE);
                    ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                    removeHandleProgress();
                }

                @Override
                public void onMediaCompletion() {
                    // After completion the seek bar listener is removed, so dragging does nothing
                    // until an effect is tapped again.
                    TotalDataManager.getInstance().onResetState();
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
     * Reads the "effects.dat" asset and parses it in the background; the list is cached in the
     * singleton only when it is non-empty.
     */
    private void startLoad(final IDBCallback mCallback) {
        new DBTask(new IDBTaskListener() {
            @Override
            public void onPreExcute() {
            }

            @Override
            public void onDoInBackground() {
                String rawData = IOUtils.readStringFromAssets(EffectsActivity.this, "effects.dat");
                mListEffects = JsonParsingUtils.parsingListEffectObject(rawData);
                if (mListEffects != null && mListEffects.size() > 0) {
                    mTotalMng.setListEffectObjects(mListEffects);
                }
            }

            @Override
            public void onPostExcute() {
                // An empty or failed parse sends the user back instead of running the callback.
                if (mListEffects == null || mListEffects.size() == 0) {
                    backToHome();
                } else if (mCallback != null) {
                    mCallback.onAction();
                }
            }

            // Field of the task listener that carries the parsed list from the background step to
            // onPostExcute.
            public ArrayList<EffectObject> mListEffects;
        }).execute();
    }

    /**
     * Deletes the source recording; the boolean from delete is not checked.
     */
    private void deleteMainFile() {
        if (!StringUtils.isEmptyString(mPathAudio)) {
            try {
                File file = new File(mPathAudio);
                file.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the seek bar polling before the player and BASS are released.
        removeHandleProgress();
        onDestroyMedia();
    }

    /**
     * Releases the preview player first, then frees the plugins and BASS, then resets the shared
     * state; any exception is only printed.
     */
    private void onDestroyMedia() {
        try {
            if (mDBMedia != null) {
                mDBMedia.releaseAudio();
            }
            BASS.BASS_PluginFree(0);
            BASS.BASS_Free();
            TotalDataManager.getInstance().onResetState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases audio before finishing, so this is also the exit path for a missing file or an
     * empty effect list.
     */
    private void backToHome() {
        onDestroyMedia();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Runs the release and finish first; the super call then also handles back.
        backToHome();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Pausing the activity pauses any playing preview and clears the playing flags shown by
        // the adapter.
        super.onPause();
        if (mDBMedia != null) {
            resetStateAudio();
        }
    }

    private void resetStateAudio() {
        TotalDataManager.getInstance().onResetState();
        if (effectAdapter != null) {
            effectAdapter.notifyDataSetChanged();
        }
        if (mDBMedia != null && mDBMedia.isPlaying()) {
            mDBMedia.pauseAudio();
        }
    }

    public void showLoading() {
        // Hides any existing dialog first so only one is referenced by mProgressDialog.
        hideLoading();
        mProgressDialog = CommonUtils.showLoadingDialog(this);
    }

    public void hideLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    /**
     * Exports with a second DBMediaPlayer on the same source, so the preview player's state is
     * untouched; the callback runs after the background work whether or not a file was written.
     */
    private void startSaveEffect(final EffectObject mEffectObject, final IDBCallback mDBCallback) {
        final DBMediaPlayer mDBExportMedia;
        final File mTempOutPutFile;
        // Output goes to a "FunnyVoice" folder at the external storage root, created when missing.
        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dirVoiceFile = new File(baseDir, "/FunnyVoice");
        if (!dirVoiceFile.exists()) {
            dirVoiceFile.mkdirs();
        }
        mPath = dirVoiceFile.getAbsolutePath();
        // Effect name followed by the current milliseconds, for example "Robot" and 12345 give
        // "Robot12345.wav".
        mNameExportVoice = mEffectObject.getName() + System.currentTimeMillis() + ".wav";
        mTempOutPutFile = new File(dirVoiceFile, mNameExportVoice);
        mDBExportMedia = new DBMediaPlayer(mPathAudio);
        new DBTask(new IDBTaskListener() {
            @Override
            public void onPreExcute() {
                showLoading();
            }

            @Override
            public void onDoInBackground() {
                // If initMediaToSave fails nothing is written, and the download callback then
                // finds no file and shows no success message.
                if (mDBExportMedia != null && mDBExportMedia.initMediaToSave()) {
                    mDBExportMedia.setReverse(mEffectObject.isReverse());
                    mDBExportMedia.setAudioPitch(mEffectObject.getPitch());
                    mDBExportMedia.setAudioRate(mEffectObject.getRate());
                    mDBExportMedia.setAudioReverb(mEffectObject.getReverb());
                    mDBExportMedia.setFlangerEffect(mEffectObject.isFlanger());
                    mDBExportMedia.setAudioEcho(mEffectObject.isEcho());
                    // Same parameters as the preview, applied before saveToFile; the player is
                    // released right after writing.
                    mDBExportMedia.setAudioEQ(mEffectObject.getEq());
                    mDBExportMedia.saveToFile(mTempOutPutFile.getAbsolutePath());
                    mDBExportMedia.releaseAudio();
                }
            }

            @Override
            public void onPostExcute() {
                hideLoading();
                if (mDBCallback != null) {
                    mDBCallback.onAction();
                }
            }
        }).execute();
    }

    /**
     * Binds the views; it runs before setupInfo, which uses them.
     */
    private void initView() {
        topHeader = findViewById(R.id.top_header);
        ivBack = findViewById(R.id.iv_back);
        tvAudioName = findViewById(R.id.tv_audio_name);
        viewBorder = findViewById(R.id.view_border);
        rcvEffect = findViewById(R.id.rcv_effect);
        bottomFooter = findViewById(R.id.bottom_footer);
        ivPlay = findViewById(R.id.ivPlay);
        seekBar = findViewById(R.id.seek_bar);
        seekBarDrawable = findViewById(R.id.seek_bar_drawable);
        tvTimeTotal = findViewById(R.id.tv_time_total);
        mainView = findViewById(R.id.main_view);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            boolean purchased = false;
            if (list != null) {
                for (Purchase purchase : list) {
                    if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchased = true;
                        break;
                    }
                }
            }
            if (purchased) {
                tinyDb.putBoolean("purchased", true);
                // Logs a Branch event with the product id only when the purchase started from this
                // page.
                if (button.equals("effect_page")) {
                    new BranchEvent(button)
                            .addCustomDataProperty("productId", "funnyvoice.monthly.com")
                            .logEvent(this);
                }
            }
            // The result and list are handed to InAppManager for acknowledgement even when nothing
            // was purchased.
            inAppManager.acknowledgement(billingResult, list);
            if (purchased) {
                Toast.makeText(this, "You are successfully Subscribed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
