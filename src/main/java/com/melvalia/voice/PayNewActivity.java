/*
 * Shows a subscription paywall over a looping background video and, each time the user backs out
 * or a purchase fails, moves them through a chain of full-screen offer dialogs before returning to
 * the recording or effects screen. The field close decides which screen onBackPressed opens next,
 * and from records which screen started the latest purchase, so onPurchasesUpdated can log the
 * matching event and choose where to continue on failure. Every purchase goes through InAppManager
 * for one monthly product id, and this activity receives the outcome as its
 * PurchasesUpdatedListener.
 */
package com.melvalia.voice;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.melvalia.voice.adapter.IntroSliderAdapter;
import com.melvalia.voice.adapter.SliderModel;
import com.melvalia.voice.billing.InAppManager;
import com.melvalia.voice.billing.NBranch;
import com.melvalia.voice.utils.BaseActivity;
import com.melvalia.voice.utils.CustomAlphaScalePageTransformer;
import com.melvalia.voice.utils.FFButton;
import com.melvalia.voice.utils.TinyDb;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PayNewActivity extends BaseActivity implements PurchasesUpdatedListener {
    private static final String TAG = "PayNewActivity";
    private PlayerView videoView;
    private TextView titleTextView;
    private FrameLayout freeTrySubscribe;
    private TextView priceText;
    private ImageView ivClose;
    private TextView policyText;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private InAppManager inAppManager;
    /**
     * Which screen started the latest purchase flow: 1 the main button, 2 the showFirstPay dialog,
     * 3 the permission dialog, 4 the win dialog, 0 none. onPurchasesUpdated reads it to name the
     * logged event and to choose the screen after a failure.
     */
    private int from = 0;
    /**
     * Next step for onBackPressed: 1 opens showFirstPay, 2 showPermissionDialog, 3
     * showSpinMachineDialog, 4 leaves the activity. Each dialog's close path sets it before
     * calling onBackPressed; any other value makes back do nothing.
     */
    private int close = 1;
    private TinyDb tinyDb;
    /**
     * Countdown of the showFirstPay dialog, kept as a field so that dialog's close button and back
     * key can cancel it before moving on.
     */
    private CountDownTimer timer;
    /**
     * Product id last handed to the billing flow by the win dialog path.
     */
    private String inAppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tinyDb = new TinyDb(PayNewActivity.this);

        // The activity itself is passed as the PurchasesUpdatedListener, so every purchase result
        // from InAppManager comes back to onPurchasesUpdated below.
        inAppManager = new InAppManager(this, this);

        setContentView(R.layout.activity_pay_new);
        // initView looks up views in activity_pay_new, so it has to run after setContentView.
        initView();

        NBranch.Event(PayNewActivity.this, "subscribe_view");

        freeTrySubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // from = 1 marks the main screen as the origin, so onPurchasesUpdated logs
                // subscribe_purchase on success or opens showFirstPay on failure.
                from = 1;
                NBranch.Event(PayNewActivity.this, "subscribe_click");
                inAppManager.startPurchaseFlow("funnyvoice.monthly.com");
            }
        });

        // The text priceText has from the layout is passed together with the view and the product
        // id to setprice.
        inAppManager.setprice("funnyvoice.monthly.com", priceText, priceText.getText().toString());

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting close to 1 makes the close button open the first offer dialog instead of
                // leaving; the hardware back key reaches the same branch while close is still 1.
                close = 1;
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (close == 1) {
            showFirstPay();
        } else if (close == 2) {
            showPermissionDialog();
        } else if (close == 3) {
            showSpinMachineDialog();
        } else if (close == 4) {
            from = 0;
            close = 1;
            // The FROM extra decides the destination: "EFFECT" returns to EffectsActivity with the
            // audio path passed through, any other value goes to RecordingActivity.
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the target
            // in the task.
            if (getIntent().getStringExtra("FROM").equals("EFFECT")) {
                Intent intent = new Intent(PayNewActivity.this, EffectsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("KEY_PATH_AUDIO", getIntent().getStringExtra("KEY_PATH_AUDIO"));
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(PayNewActivity.this, RecordingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh player is built on every resume because onPause releases the previous one.
        playVideo(videoView);
    }

    public boolean isPlaying() {
        // True only while the player has media ready and is set to play; a buffering or paused
        // player counts as not playing.
        return videoView.getPlayer().getPlaybackState() == Player.STATE_READY && videoView.getPlayer().getPlayWhenReady();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isPlaying()) {
            videoView.getPlayer().stop(true);
        }
        // onResume makes a new player
        videoView.getPlayer().release();
    }

    /**
     * Builds a new SimpleExoPlayer bound to the view and loops the raw video resource forever,
     * scaled to fit. The player is released by onPause, so each call here pairs with one release
     * there.
     */
    private void playVideo(PlayerView videoView) {
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        videoView.setPlayer(player);
        player.setPlayWhenReady(true);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        // Seeking before prepare sets the start point to window 0 at 0 ms.
        player.seekTo(0, 0);
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(
                        this,
                        Util.getUserAgent(this, "FunnyVoice"));

        ExtractorMediaSource.Factory mediaItemFactory = new
                ExtractorMediaSource.Factory(dataSourceFactory);

        ExtractorMediaSource mediaSource = mediaItemFactory.createMediaSource(
                RawResourceDataSource.buildRawResourceUri(R.raw.video));

        // Prepare the player.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        // resetPosition true starts from the source's default position; resetState false keeps the
        // existing timeline and track selections.
        player.prepare(mediaSource, true, false);
    }

    /**
     * Opens the first full-screen offer with a card carousel, a one-minute countdown and a
     * subscribe button that starts the purchase with from = 2. Closing it, pressing back, or the
     * countdown reaching zero sets close to 2 and calls onBackPressed, which opens
     * showPermissionDialog; a failed purchase from here leads to the same dialog through
     * onPurchasesUpdated.
     */
    public void showFirstPay() {
        // The background video is stopped so it does not keep playing behind the dialog.
        if (isPlaying()) {
            videoView.getPlayer().stop(true);
        }
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The window is added without focus, and the flag is cleared right after show(), so it
        // only becomes focusable for touches and the back key once it is on screen with the
        // immersive flags below already applied.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        NBranch.Event(PayNewActivity.this, "redeem_view");

        // Hides status and navigation bars; with IMMERSIVE_STICKY an edge swipe shows them only
        // briefly.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


        // Cutout mode exists from API 28; SHORT_EDGES lets the layout extend into a display cutout
        // on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dialog.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Not cancelable, so back never closes it on its own; the key listener below handles back
        // instead.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_payment);
        FrameLayout freeTrySubscribeButton = dialog.findViewById(R.id.free_try_subscribe);
        FrameLayout container = dialog.findViewById(R.id.container);
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        TextView policyText = dialog.findViewById(R.id.policy);
        policyText.setMovementMethod(ScrollingMovementMethod.getInstance());
        FrameLayout mainView = dialog.findViewById(R.id.main_view);
        TextView timerText = dialog.findViewById(R.id.timer_text);
        ViewPager viewPager = dialog.findViewById(R.id.view_pager);
        // The close button stays hidden for 3000 ms, after which the runnable posted on the main
        // looper shows it.
        ivClose.setVisibility(View.GONE);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivClose.setVisibility(View.VISIBLE);
            }
        }, 3000);

        freeTrySubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                from = 2;
                NBranch.Event(PayNewActivity.this, "redeem_click");
                inAppManager.startPurchaseFlow("funnyvoice.monthly.com");
            }
        });

        // Counts down 60 000 ms, ticking every 10 ms.
        timer = new CountDownTimer(1000 * 60, 10) {
            @Override
            public void onTick(long l) {
                // Worked value: l = 45 237 gives minutes 0, seconds 45 - 0 = 45, and (45 237 - 45
                // 000) / 10 = 23, so the text reads " 00:45:23 "; the first tick near l = 60 000
                // shows " 01:00:00 ". The hours subtracted from minutes are 0 for any l of one
                // minute or less.
                String min = " " + String.format("%1$02d",
                        TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l)));
                String sec = String.format("%1$02d",
                        TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));
                // The last field is hundredths of a second, two digits from 00 to 99, not
                // milliseconds.
                String mil = String.format("%1$02d", (TimeUnit.MILLISECONDS.toMillis(l) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(l))) / 10);
                timerText.setText(min + ":" + sec + ":" + mil + " ");
            }

            @Override
            public void onFinish() {
                // Sets close to 2 and hands over to onBackPressed, which opens
                // showPermissionDialog.
                timer.cancel();
                close = 2;
                onBackPressed();
            }
        };

        timer.start();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        int h = metrics.heightPixels;
        int w = metrics.widthPixels;
        IntroSliderAdapter adapter = new IntroSliderAdapter(getCards(), this, inAppManager);
        // Keeps every card of the list, three of them, attached at once instead of rebuilding
        // pages while swiping.
        viewPager.setOffscreenPageLimit(getCards().size());
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(false, new CustomAlphaScalePageTransformer());
        // Uneven side padding lets neighbouring cards show at the edges: on a 1080-pixel-wide
        // screen it is (int)(1080 / 4.5) = 240 on the left and 1080 / 4 = 270 on the right.
        // Clipping is turned off so pages draw into that padding.
        viewPager.setPadding((int) (w / 4.5), 0, (int) (w / 4), 0);
        viewPager.setClipChildren(false);
        viewPager.setClipToPadding(false);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The countdown is cancelled first so its onFinish cannot call onBackPressed a
                // second time after this close.
                if (timer != null) {
                    timer.cancel();
                }

                close = 2;
                dialog.dismiss();
                onBackPressed();
            }
        });
        // Starts on the middle of the three cards so one card shows on each side.
        viewPager.setCurrentItem(1);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // Acts only on the release of an uncanceled back press, so one press advances
                // once. Returning true consumes every key, including back's down event, so the
                // dialog never handles keys itself.
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_UP)
                        && !event.isCanceled()) {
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
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Opens a two-step dialog. The first tap on turnOnPermission only moves the highlight, shows
     * the policy text, loads the trial price text and enables the subscribe row; tapping that row
     * then dismisses the dialog and starts the purchase with from = 3. Closing or back sets close
     * to 3 and calls onBackPressed, which opens showSpinMachineDialog.
     */
    public void showPermissionDialog() {
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        NBranch.Event(PayNewActivity.this, "step2_view");

        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dialog.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        dialog.setContentView(R.layout.dialog_permission);
        TextView textDesc = dialog.findViewById(R.id.text_desc);
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        // Until the first step is tapped the close button stays GONE with no timer to show it, so
        // back is the only way out at that point.
        ivClose.setVisibility(View.GONE);
        FFButton ff_button_1 = dialog.findViewById(R.id.ff_button_1);
        FFButton ff_button_2 = dialog.findViewById(R.id.ff_button_2);
        TextView policy = dialog.findViewById(R.id.policy);
        policy.setMovementMethod(ScrollingMovementMethod.getInstance());
        RelativeLayout turnOnPermission = dialog.findViewById(R.id.turn_on_permission);
        RelativeLayout freeTryAndSubscribe = dialog.findViewById(R.id.free_try_and_subscribe);
        TextView turn_on_permission_title = dialog.findViewById(R.id.turn_on_permission_title);
        TextView free_try_and_subscribe_title = dialog.findViewById(R.id.free_try_and_subscribe_title);

        // Disabled until the first step is tapped, so the purchase cannot start from the initial
        // state.
        freeTryAndSubscribe.setEnabled(false);
        ff_button_1.setVisibility(View.VISIBLE);
        ff_button_2.setVisibility(View.GONE);
        policy.setVisibility(View.GONE);

        turnOnPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling this row makes the step change run only once.
                turnOnPermission.setEnabled(false);
                freeTryAndSubscribe.setEnabled(true);
                policy.setVisibility(View.VISIBLE);
                turnOnPermission.setBackgroundResource(R.mipmap.ic_permision_dialog_button_unselected);
                turn_on_permission_title.setTextColor(Color.parseColor("#99AAB2"));
                free_try_and_subscribe_title.setTextColor(Color.parseColor("#FFFFFF"));
                freeTryAndSubscribe.setBackgroundResource(R.mipmap.ic_permision_dialog_button_selected);
                // This text, with its %1$s placeholder, is what gets handed to setprice together
                // with the view.
                textDesc.setText("Start 3-days free trial,then %1$s/month, you can cancel at anytime");
                inAppManager.setprice(
                        "funnyvoice.monthly.com",
                        textDesc,
                        textDesc.getText().toString());

                // The close button is hidden again and reappears 3000 ms after the step change.
                ivClose.setVisibility(View.GONE);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ivClose.setVisibility(View.VISIBLE);
                    }
                }, 3000);

                ff_button_1.setVisibility(View.GONE);
                ff_button_2.setVisibility(View.VISIBLE);
            }
        });

        freeTryAndSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog is dismissed before the purchase starts; a failure then opens
                // showSpinMachineDialog because from is 3.
                from = 3;
                NBranch.Event(PayNewActivity.this, "step2_click");
                inAppManager.startPurchaseFlow("funnyvoice.monthly.com");

            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close = 3;
                dialog.dismiss();
                onBackPressed();
            }
        });

        // This dialog is not made non-cancelable, but this listener consumes every key, so back
        // only takes effect through the branch below.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_UP)
                        && !event.isCanceled()) {
                    close = 3;
                    dialog.dismiss();
                    onBackPressed();
                }
                return true;
            }
        });
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Opens a slot machine: a vertical RecyclerView of cycling icons that the go button scrolls
     * far down. Each time scrolling comes to rest, the win dialog opens one second later. Its
     * close sets close to 4 and leaves through onBackPressed, and its subscribe starts the
     * purchase with from = 4.
     */
    public void showSpinMachineDialog() {
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dialog.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        dialog.setCancelable(false);

        dialog.setContentView(R.layout.fragment_why_not_try_it);

        FrameLayout mainView = dialog.findViewById(R.id.main_view);
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        ImageView goButton = dialog.findViewById(R.id.go_button);
        RecyclerView speenMachine = dialog.findViewById(R.id.speen_machine);
        ivClose.setVisibility(View.GONE);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivClose.setVisibility(View.VISIBLE);
            }
        }, 3000);

        // Overrides smooth scrolling with a custom speed so the spin to a distant position runs at
        // a fixed pace per pixel.
        speenMachine.setLayoutManager(new LinearLayoutManager(PayNewActivity.this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                LinearSmoothScroller scroller = new LinearSmoothScroller(PayNewActivity.this) {
                    final float SPEED = 10f;

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel: at 480 dpi this is 10 / 480 ≈ 0.021 ms, so 10
                        // 000 pixels take about 208 ms.
                        return SPEED / displayMetrics.densityDpi;
                    }
                };
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }
        });

        // A value from 0 to 2: Math.random() is below 1, so the product is below 3 and truncation
        // never gives 3.
        int state = (int) (Math.random() * 3);
        // The snap helper settles the reel so that an item lines up when a scroll ends.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(speenMachine);

        // Offset 0 means position p shows icons[p % 3].
        speenMachine.setAdapter(new SlotAdapter(0));

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state == 0) {
                    // Target 702 lies inside the adapter's 1000 items, and with offset 0 its icon
                    // is icons[702 % 3] = icons[0]. Every value of state uses this same target.
                    speenMachine.smoothScrollToPosition(234 * 3);
                }

                if (state == 1) {
                    speenMachine.smoothScrollToPosition(234 * 3);
                }

                if (state == 2) {
                    speenMachine.smoothScrollToPosition(234 * 3);
                }

            }
        });

        speenMachine.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on each transition to the idle state and posts the win dialog one second
                // later.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The win dialog gets state 0 here, the three-day variant.
                                openWinDialog(0, new Callback() {
                                    @Override
                                    public void OnClose() {
                                        // close = 4 makes onBackPressed reset both fields and
                                        // leave the activity.
                                        close = 4;
                                        onBackPressed();
                                    }

                                    @Override
                                    public void OnResult(int state) {
                                        // from = 4 makes a failed purchase leave the activity
                                        // instead of reopening a dialog.
                                        inAppId = "funnyvoice.monthly.com";
                                        from = 4;
                                        inAppManager.startPurchaseFlow(inAppId);
                                    }
                                });
                            } catch (Exception e) {

                            }

                        }
                    }, 1000);
                }
            }
        });

        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Shows the final offer, whose title and image follow state (0 three days, 1 seven days,
     * anything else remove ads), with a one-minute countdown. Subscribing cancels the countdown
     * and calls OnResult with state; closing cancels it and calls OnClose, and the countdown
     * running out also calls OnClose.
     */
    private void openWinDialog(int state, Callback callback) {
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        NBranch.Event(PayNewActivity.this, "price_view");
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dialog.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_free_trial);
        FrameLayout mainView = dialog.findViewById(R.id.main_view);
        ImageView ticketImage = dialog.findViewById(R.id.ticket_image);
        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        TextView priceText = dialog.findViewById(R.id.price_text);
        TextView tvMinute = dialog.findViewById(R.id.tv_minute);
        TextView tvSecond = dialog.findViewById(R.id.tv_second);
        TextView tvMillisecond = dialog.findViewById(R.id.tv_millisecond);
        FrameLayout subscribeNow = dialog.findViewById(R.id.subscribe_now);
        TextView policyText = dialog.findViewById(R.id.policy);
        // This assigns the activity's ivClose field, not a local, so after this dialog opens the
        // field refers to this dialog's button.
        ivClose = dialog.findViewById(R.id.iv_close);
        ivClose.setVisibility(View.GONE);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivClose.setVisibility(View.VISIBLE);
            }
        }, 3000);


        if (state == 0) {
            dialogTitle.setText(R.string._3_days_label);
            ticketImage.setImageResource(R.mipmap.ic_free_trial_dialog_3_day);

        } else if (state == 1) {
            dialogTitle.setText(R.string._7_days_label);
            ticketImage.setImageResource(R.mipmap.ic_free_trial_dialog_7_day);
        } else {
            dialogTitle.setText(R.string.remove_all_ads_label);
            ticketImage.setImageResource(R.mipmap.ic_free_trial_dialog_remove_ads);
        }

        // Same 60 000 ms countdown at 10 ms ticks as showFirstPay, but minutes, seconds and
        // hundredths go into three separate views; for example l = 9 505 shows 00, 09 and 50.
        CountDownTimer offerTimer = new CountDownTimer(1000 * 60, 10) {
            @Override
            public void onTick(long l) {
                tvMinute.setText("" + String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l))));
                tvSecond.setText("" + String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l))));
                tvMillisecond.setText("" + String.format("%02d", (TimeUnit.MILLISECONDS.toMillis(l) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(l))) / 10));
            }

            @Override
            public void onFinish() {
                // When the countdown runs out it is treated as a close: the dialog goes away and
                // OnClose runs.
                dialog.dismiss();
                callback.OnClose();
            }
        };
        offerTimer.start();

        inAppId = "funnyvoice.monthly.com";

        policyText.setMovementMethod(new ScrollingMovementMethod());

        subscribeNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop the countdown so it does not close the offer again later
                offerTimer.cancel();
                dialog.dismiss();
                NBranch.Event(PayNewActivity.this, "price_click");
                callback.OnResult(state);
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offerTimer.cancel();
                dialog.dismiss();
                callback.OnClose();
            }
        });

        // The price view's text from the layout is passed with the product id and the view to
        // setprice, as on the main screen.
        inAppManager.setprice(inAppId, priceText, priceText.getText().toString());

        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }

    /**
     * Builds a fresh list of three carousel cards on every call, each with an image, a heading and
     * the same trial label.
     */
    private List<SliderModel> getCards() {
        List<SliderModel> cards = new ArrayList<>();
        cards.add(new SliderModel(R.mipmap.ic_paypage_one_slider_three, "All Voice Effects", getString(R.string._3_days_free)));
        cards.add(new SliderModel(R.mipmap.ic_paypage_one_slider_two, "NO ads", getString(R.string._3_days_free)));
        cards.add(new SliderModel(R.mipmap.ic_paypage_one_slider_one, "Easily change your voice", getString(R.string._3_days_free)));
        return cards;
    }

    /**
     * Binds the main layout's views, hides the close button for 3000 ms and starts the pulsing
     * star animations.
     */
    private void initView() {
        videoView = findViewById(R.id.video_view);
        titleTextView = findViewById(R.id.title_text_view);
        ivClose = findViewById(R.id.iv_close);
        priceText = findViewById(R.id.price_text);
        freeTrySubscribe = findViewById(R.id.free_try_subscribe);
        policyText = findViewById(R.id.policy_text);
        policyText.setMovementMethod(ScrollingMovementMethod.getInstance());

        star1 = findViewById(R.id.star_1);
        star2 = findViewById(R.id.star_2);
        star3 = findViewById(R.id.star_3);

        ivClose.setVisibility(View.GONE);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivClose.setVisibility(View.VISIBLE);
            }
        }, 3000);

        // Each star pulses between 20% and full opacity, 500 ms each way, forever. Every star gets
        // its own Animation object, but with the same timing they pulse in step.
        Animation animation1 = new AlphaAnimation(0.2f, 1f);
        animation1.setDuration(500);
        animation1.setStartOffset(20);
        animation1.setRepeatMode(Animation.REVERSE);
        animation1.setRepeatCount(Animation.INFINITE);
        star1.startAnimation(animation1);

        Animation animation2 = new AlphaAnimation(0.2f, 1f);
        animation2.setDuration(500);
        animation2.setStartOffset(20);
        animation2.setRepeatMode(Animation.REVERSE);
        animation2.setRepeatCount(Animation.INFINITE);
        star2.startAnimation(animation2);

        Animation animation3 = new AlphaAnimation(0.2f, 1f);
        animation3.setDuration(500);
        animation3.setStartOffset(20);
        animation3.setRepeatMode(Animation.REVERSE);
        animation3.setRepeatCount(Animation.INFINITE);
        star3.startAnimation(animation3);
    }

    /**
     * Success needs both an OK response and at least one purchase in the PURCHASED state. Then the
     * flag is stored, the purchases are acknowledged, an event named after from is logged, and the
     * activity leaves. Any other outcome, including a cancel or a pending purchase, opens the next
     * screen after the one that started the purchase, or leaves when from is 4 or 0.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && hasCompletedPurchase(purchases)) {

            // Persists the subscribed state in TinyDb under the key "purchased".
            tinyDb.putBoolean("purchased", true);

            // Acknowledgement is left to InAppManager, which receives the whole result and
            // purchase list.
            inAppManager.acknowledgement(billingResult, purchases);

            if (from == 1) {
                NBranch.Event(PayNewActivity.this, "subscribe_purchase");
            } else if (from == 2) {
                NBranch.Event(PayNewActivity.this, "redeem_purchase");
            } else if (from == 3) {
                NBranch.Event(PayNewActivity.this, "step2_purchase");
            } else if (from == 4) {
                NBranch.Event(PayNewActivity.this, "price_purchase");
            }

            if (getIntent().getStringExtra("FROM").equals("EFFECT")) {
                Intent intent = new Intent(PayNewActivity.this, EffectsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("KEY_PATH_AUDIO", getIntent().getStringExtra("KEY_PATH_AUDIO"));
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(PayNewActivity.this, RecordingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        } else {
            // A failure from the main button (from 1) opens showFirstPay, from that dialog (2)
            // opens showPermissionDialog, and from the permission dialog (3) opens
            // showSpinMachineDialog, in the same order as the back-press chain.
            if (from == 1) {
                Log.e(TAG, "onPurchasesUpdated: event called");
                showFirstPay();
            } else if (from == 2) {
                showPermissionDialog();
            } else if (from == 3) {
                showSpinMachineDialog();
            } else if (from == 4) {
                // from 4 is the last offer, so a failure ends the chain the same way close = 4
                // does in onBackPressed.
                from = 0;
                close = 1;
                if (getIntent().getStringExtra("FROM").equals("EFFECT")) {
                    Intent intent = new Intent(PayNewActivity.this, EffectsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("KEY_PATH_AUDIO", getIntent().getStringExtra("KEY_PATH_AUDIO"));
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(PayNewActivity.this, RecordingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } else {
                // from 0, meaning no purchase was started here, also leaves the activity.
                from = 0;
                close = 1;
                if (getIntent().getStringExtra("FROM").equals("EFFECT")) {
                    Intent intent = new Intent(PayNewActivity.this, EffectsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("KEY_PATH_AUDIO", getIntent().getStringExtra("KEY_PATH_AUDIO"));
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(PayNewActivity.this, RecordingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Returns true as soon as one non-null purchase is PURCHASED. A null or empty list, null
     * entries and purchases still pending all give false.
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

    /**
     * Result of openWinDialog: OnResult carries the state the dialog was opened with, and OnClose
     * means the offer was closed or ran out.
     */
    public interface Callback {
        void OnResult(int state);

        void OnClose();
    }

    /**
     * Feeds the slot machine a fixed 1000 rows that repeat the three icons; offset shifts which
     * icon row 0 shows, so offset 1 puts icons[1] at position 0.
     */
    public class SlotAdapter extends RecyclerView.Adapter<SlotAdapter.Holder> {
        int[] icons = {R.mipmap.ic_lucky_one_icon, R.mipmap.ic_lucky_two_icon, R.mipmap.ic_lucky_three_icon};
        int offset = 0;

        public SlotAdapter(int off) {
            offset = off;
        }

        @Override
        public SlotAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_slot_machine, parent, false);
            return new Holder(itemView);
        }

        @Override
        public void onBindViewHolder(SlotAdapter.Holder holder, int position) {
            // The modulo keeps the index in 0..2 for any non-negative sum of position and offset.
            holder.imageView.setImageResource(icons[(position + offset) % icons.length]);
        }

        @Override
        public int getItemCount() {
            // A large fixed count lets the reel scroll a long way, up to position 999, with the
            // icons repeating every three rows.
            return 1000;
        }

        public class Holder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public Holder(View itemView) {
                super(itemView);
                // Each row's item_slot_machine layout has to contain image_view for binding to
                // work.
                imageView = itemView.findViewById(R.id.image_view);
            }
        }
    }

}
