/*
 * Binds SongObject rows into the audio_row_item layout, showing each song's name and formatted
 * duration. A row tap passes the song to the OnGalleryListener's onPlayEffect. A tap on the effect
 * icon starts EffectsActivity with the song's path under KEY_PATH_AUDIO. The list is kept by
 * reference, so callers that change it must notify the adapter themselves.
 */
package com.melvalia.voice.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvalia.voice.EffectsActivity;
import com.melvalia.voice.R;
import com.melvalia.voice.object.SongObject;

import java.util.List;

public class MyAudioAdapter extends RecyclerView.Adapter<MyAudioAdapter.MyViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied.
     */
    private List<SongObject> songObjects;
    private OnGalleryListener listener;

    public MyAudioAdapter(Context context, List<SongObject> songObjects, OnGalleryListener listener) {
        this.context = context;
        this.songObjects = songObjects;
        this.listener = listener;
    }

    @Override
    public MyAudioAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_row_item, parent, false);
        return new MyAudioAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyAudioAdapter.MyViewHolder holder, final int position) {
        final SongObject songObject = songObjects.get(position);
        holder.tvEffect.setText(songObject.getName());
        holder.tvTime.setText(convertMillisecondsToMinForm(songObject.getDuration()));
        // With a null listener, row taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlayEffect(songObject);
                }
            }
        });

        holder.ivEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, EffectsActivity.class);
                intent.putExtra("KEY_PATH_AUDIO", songObject.getPath());
                // If EffectsActivity is already in the task, CLEAR_TOP removes the activities
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Rounds milliseconds to the nearest second, with an exact half rounded down and anything up
     * to 500 ms shown as one second. It then prints mm:ss, or hh:mm:ss when the hour part is
     * non-zero. Example: 3599600 has a 600 ms remainder, rounds up to 3600000 and prints
     * "01:00:00".
     */
    public static String convertMillisecondsToMinForm(long milliseconds) {
        long largerCeil = milliseconds;
        if (largerCeil <= 500) {
            largerCeil = 1000;
        }
        int uMilliseconds = (int) (largerCeil % 1000);
        // Round up when the remainder is over half a second, carrying into the minutes and hours
        if (uMilliseconds > 500) {
            largerCeil = largerCeil - uMilliseconds + 1000;
        }
        int uHour = (int) (largerCeil / (3600 * 1000));
        // The cast applies before the division, so the remainder within the hour is taken as an
        // int first and then split into whole minutes. For 3725000 that remainder is 125000 ms,
        // giving 2 minutes and, with 5 seconds, "01:02:05".
        int uMinute = (int) (largerCeil % (3600 * 1000)) / (60 * 1000);
        int uSeconds = (int) (largerCeil % (60 * 1000)) / 1000;
        String sHour = "";
        if (uHour < 10) {
            sHour = sHour + "0";
        }
        sHour = sHour + uHour;
        String sMinutes = "";
        if (uMinute < 10) {
            sMinutes = sMinutes + "0";
        }
        sMinutes = sMinutes + uMinute;
        String sSeconds = "";
        if (uSeconds < 10) {
            sSeconds = sSeconds + "0";
        }
        sSeconds = sSeconds + uSeconds;
        return sHour.equals("00") ? sMinutes + ":" + sSeconds : sHour + ":" + sMinutes + ":" + sSeconds;
    }


    @Override
    public int getItemCount() {
        return songObjects.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout backgroundImport;
        private ImageView ivCheck;
        private TextView tvEffect;
        private TextView tvTime;
        private ImageView ivEffect;
        private ImageView ivMore;
        private ImageView ivPausePlay;

        public MyViewHolder(View itemView) {
            super(itemView);
            backgroundImport = itemView.findViewById(R.id.backgroundImport);
            ivCheck = itemView.findViewById(R.id.iv_check);
            ivPausePlay = itemView.findViewById(R.id.iv_pause_play);
            tvEffect = itemView.findViewById(R.id.tv_effect);
            tvTime = itemView.findViewById(R.id.tv_time);
            ivEffect = itemView.findViewById(R.id.iv_effect);
            ivMore = itemView.findViewById(R.id.iv_more);
        }
    }

    public interface OnGalleryListener {
        void onPlayEffect(SongObject songObject);

        void onShareEffect(SongObject songObject);
    }
}
