/*
 * Shows the splash layout, waits three seconds, then loads the effect list from the bundled
 * effects.dat asset through a DBTask and sends the user onward. A successful parse is stored in
 * the shared TotalDataManager instance. The TinyDb "purchased" flag then picks RecordingActivity
 * or PayNewActivity, while an empty or failed parse shows an error toast and closes. Separately,
 * onStart and onNewIntent open a Branch session whose callback saves the install channel into the
 * default SharedPreferences. onDestroy drops the pending delayed start and cancels the task, so no
 * load begins after the screen is gone.
 */
package com.melvalia.voice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.melvalia.voice.constants.IVoiceChangerConstants;
import com.melvalia.voice.dataMng.JsonParsingUtils;
import com.melvalia.voice.dataMng.TotalDataManager;
import com.melvalia.voice.object.EffectObject;
import com.melvalia.voice.task.DBTask;
import com.melvalia.voice.task.IDBTaskListener;
import com.melvalia.voice.utils.BaseActivity;
import com.melvalia.voice.utils.DBLog;
import com.melvalia.voice.utils.IOUtils;
import com.melvalia.voice.utils.TinyDb;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements IVoiceChangerConstants {

    public static final String TAG = "SplashActivity";

    private TotalDataManager mTotalMng;
    private DBTask mDBTask;

    private TinyDb tinyDb;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so the
     * delayed start posted in onCreate runs on that thread's looper; onDestroy clears its queue.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 19 and up the window may draw behind the system bars, while the bars themselves
        // stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        tinyDb = new TinyDb(this);
        setContentView(R.layout.activity_splash);
        mTotalMng = TotalDataManager.getInstance();
        // Turns DBLog debug output off before the load begins.
        DBLog.setDebug(false);

        // The 3000 ms delay keeps the splash on screen; if the activity is destroyed first,
        // onDestroy removes this runnable and startLoad never runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoad();
            }
        }, 3000);
    }

    private void startLoad() {
        mDBTask = new DBTask(new IDBTaskListener() {

            // Shared between the two hooks: onDoInBackground fills it and onPostExcute reads it.
            // It stays null if parsing never assigns it.
            public ArrayList<EffectObject> mListEffects;

            @Override
            public void onPreExcute() {
            }

            @Override
            public void onDoInBackground() {
                mListEffects = JsonParsingUtils.
                        parsingListEffectObject(IOUtils.readStringFromAssets(SplashActivity.this, "effects.dat"));
                // Only a non-empty list replaces the manager's effects, so a failed parse leaves
                // any earlier data untouched.
                if (mListEffects != null && mListEffects.size() > 0) {
                    mTotalMng.setListEffectObjects(mListEffects);
                }
            }

            @Override
            public void onPostExcute() {

                // Null and empty are treated alike: either means effects.dat gave no usable
                // effects, so the parsing error is shown and the activity closes.
                if (mListEffects == null || mListEffects.size() == 0) {
                    Toast.makeText(SplashActivity.this, R.string.info_parsing_error, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    if (tinyDb.getBoolean("purchased")) {
                        Intent intent = new Intent(SplashActivity.this, RecordingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(SplashActivity.this, PayNewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The FROM extra with value SPLASH lets PayNewActivity see which screen
                        // opened it.
                        intent.putExtra("FROM", "SPLASH");
                        startActivity(intent);
                        finish();
                    }

                }
            }
        });
        mDBTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (mDBTask != null) {
            // cancel(false) asks the task to stop without interrupting a parse that is already
            // running.
            mDBTask.cancel(false);
        }
    }

    private Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            if (error == null) {
                Log.d("BRANCH SDK", referringParams.toString());
                // Remember the channel the install came from
                String channel = referringParams.optString("~channel", "");
                // An empty or absent channel is skipped, so any earlier adChannel value is kept.
                if (!TextUtils.isEmpty(channel)) {
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // commit writes synchronously; any exception from the preferences is
                        // caught, so this callback cannot crash the splash.
                        prefs.edit().putString("adChannel", channel).commit();
                    } catch (Exception e) {

                    }
                }
            } else {
                Log.d("BRANCH SDK", error.getMessage());
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Passes the launch intent's data URI, or null when there is no intent, so Branch can read
        // the link that opened the app.
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(getIntent() != null ? getIntent().getData() : null).init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so the reinitialised session and later getIntent calls see the new
        // intent rather than the one that launched the activity.
        this.setIntent(intent);
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit();
    }
}
