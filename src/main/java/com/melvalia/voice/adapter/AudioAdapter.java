/*
 * Binds a list of AudioModel rows into a RecyclerView, showing each name and formatted duration
 * and reporting taps to a Callback and an OnActionListener. The type field chooses between import
 * rows, which show the edit-effect icon, and my-audio rows, which show the more menu. When
 * isShowDelete is on, rows swap the play button for a checkbox, and a tap toggles the model's
 * checked flag and asks the listener to recount. The adapter also holds a playback state, a
 * selected position and the MediaPlayer handed in by the caller; setState and setSelectPosition
 * rebind every row.
 */
package com.melvalia.voice.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvalia.voice.R;
import com.melvalia.voice.object.AudioModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.MyViewHolder> {

    private Context context;
    /**
     * Owned by the adapter and changed in place by set and clear; getDataList returns this same
     * list, not a copy.
     */
    public List<AudioModel> audioList;
    public boolean isShowDelete = false;

    public static final int TYPE_IMPORT = 1;
    public static final int TYPE_MY_AUDIO = 2;

    private Callback callback;
    public OnActionListener onActionListener;

    public int type;

    /**
     * -1 means no row is selected.
     */
    public int selectPosition = -1;

    /**
     * Holds one of the STATE_ constants below and starts idle.
     */
    public int state = STATE_IDLE;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSING = 2;

    public MyViewHolder currentViewHolder = null;
    /**
     * Supplied by the caller; this adapter neither creates nor releases it.
     */
    public MediaPlayer mediaPlayer;

    public interface Callback {
        void OnItemClick(int position);
    }

    public AudioAdapter(Activity context, MediaPlayer mediaPlayer, int type, Callback callback) {
        this.callback = callback;
        this.context = context;
        this.mediaPlayer = mediaPlayer;
        this.type = type;
        audioList = new ArrayList<>();
    }

    /**
     * Same as the four-argument constructor, with type fixed to TYPE_IMPORT.
     */
    public AudioAdapter(Activity context, MediaPlayer mediaPlayer, Callback callback) {
        this.callback = callback;
        this.context = context;
        this.mediaPlayer = mediaPlayer;
        this.type = TYPE_IMPORT;
        audioList = new ArrayList<>();
    }


    @Override
    public AudioAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_row_item, parent, false);
        return new AudioAdapter.MyViewHolder(itemView);
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss once the hour part is non-zero, rounding to
     * the nearest second with an exact half rounded down. Example: for 61700 the 700 ms remainder
     * is over 500, so the value becomes 62000, giving 0 h, 1 min, 2 s and "01:02". For 1500 the
     * 500 ms remainder is kept, giving "00:01". For 3600000 the result is "01:00:00".
     */
    public static String convertMillisecondsToMinForm(long milliseconds) {
        long largerCeil = milliseconds;
        // Values of 500 ms or less, including zero and negatives, become one second, so a short
        // clip never shows 00:00.
        if (largerCeil <= 500) {
            largerCeil = 1000;
        }
        int uMilliseconds = (int) (largerCeil % 1000);
        // Round up when the remainder is over half a second, carrying into the minutes and hours
        if (uMilliseconds > 500) {
            largerCeil = largerCeil - uMilliseconds + 1000;
        }
        // Hours are not capped, so 100 hours or more prints three digits.
        int uHour = (int) (largerCeil / (3600 * 1000));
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
        // Comparing the padded string with "00" drops the hour field only when it is zero.
        return sHour.equals("00") ? sMinutes + ":" + sSeconds : sHour + ":" + sMinutes + ":" + sSeconds;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final AudioModel audioModel = audioList.get(position);
        holder.tvSong.setText(audioModel.getaName());
        holder.tvTime.setText(convertMillisecondsToMinForm(audioModel.getaDuration()));
        // Rows are recycled, so each visibility is set on every bind, in both branches.
        if (type == TYPE_IMPORT){
            holder.ivEffect.setVisibility(View.VISIBLE);

        }
        else{
            holder.ivEffect.setVisibility(View.GONE);
        }

        // The handlers capture the position passed to this bind, not the holder's current adapter
        // position.
        holder.ivPausePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.OnItemClick(position);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.OnItemClick(position);
                }
            }
        });

        // Passes the bound model along with its position, so the listener does not need to look it
        // up.
        holder.ivEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onActionListener != null) {
                    onActionListener.onClickEditEffect(position, audioModel);
                }
            }
        });

        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionListener != null) {
                    onActionListener.onClickMore(position, audioModel);
                }
            }
        });

        // In delete mode the row click listener set above is replaced, so a row tap toggles
        // selection instead of reaching the Callback; long clicks are also cleared.
        if (isShowDelete) {
            if (type == TYPE_MY_AUDIO) holder.ivMore.setVisibility(View.GONE);
            holder.ivCheck.setVisibility(View.VISIBLE);
            holder.ivCheck.setSelected(audioModel.isChecked());
            holder.ivPausePlay.setVisibility(View.GONE);
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audioModel.setChecked(!audioModel.isChecked());
                    // Rebinds all rows so each checkbox matches its model, then lets the listener
                    // recount the selection.
                    notifyDataSetChanged();
                    onActionListener.changeSelectCount();
                }
            });
        } else {
            if (type == TYPE_MY_AUDIO) holder.ivMore.setVisibility(View.VISIBLE);
            holder.ivPausePlay.setVisibility(View.VISIBLE);
            holder.ivCheck.setVisibility(View.GONE);

            // In normal mode this final assignment decides the more icon: visible for my-audio
            // rows, gone for import rows.
            if(type == TYPE_MY_AUDIO)
            holder.ivMore.setVisibility(View.VISIBLE);
            else
                holder.ivMore.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    public List<AudioModel> getDataList() {
        return audioList;
    }

    /**
     * Returns null for a position at or past the end of the list.
     */
    public AudioModel getDataItem(int pos) {
        if (pos >= audioList.size()) return null;
        return audioList.get(pos);
    }

    /**
     * The input is copied before the clear, so passing getDataList() itself refills the adapter
     * with the same items instead of emptying it. A null list is ignored and the rows stay as they
     * were.
     */
    public void set(List<AudioModel> list) {
        if (list != null) {
            List<AudioModel> entities = new ArrayList<>(list);
            audioList.clear();
            audioList.addAll(entities);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        audioList.clear();
        notifyDataSetChanged();
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public interface OnActionListener {
        void onPlay();

        void onPause();

        void onClickMore(int pos, AudioModel audioModel);

        void onClickEditEffect(int pos, AudioModel audioModel);

        void changeSelectCount();

        void onLongClickItem();
    }

    public int getState() {
        return state;
    }

    /**
     * Any state change rebinds every row.
     */
    public void setState(int state) {
        this.state = state;
        notifyDataSetChanged();
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        notifyDataSetChanged();
    }

    /**
     * Loads the selected row's path and prepares asynchronously. When preparation finishes, the
     * state becomes playing, playback starts and only that row is refreshed. On completion the
     * state returns to idle, the player seeks back to the start and onPause is reported. Requires
     * selectPosition to be a valid index. An IOException from setDataSource is printed and leaves
     * the state unchanged.
     */
    private void playMusic() {
        try {
            mediaPlayer.setDataSource(audioList.get(selectPosition).getaPath());
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    state = STATE_PLAYING;
                    mp.start();
                    notifyItemChanged(selectPosition);
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    state = STATE_IDLE;
                    mp.seekTo(0);
                    if (onActionListener != null) {
                        onActionListener.onPause();
                    }
                    notifyItemChanged(selectPosition);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isShowDelete() {
        return isShowDelete;
    }

    public void setShowDelete(boolean showDelete) {
        // Only stores the flag; the caller must trigger a rebind for the rows to switch mode.
        isShowDelete = showDelete;
    }

    public int getSelectedPosition() {
        return selectPosition;
    }

    public AudioAdapter.MyViewHolder getCurrentViewHolder() {
        return currentViewHolder;
    }

    /**
     * Declared as an inner class so its constructor can read the adapter's type and set the more
     * icon's starting visibility before any bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout backgroundImport;
        private ImageView ivCheck;
        private TextView tvSong;
        private TextView tvTime;
        private ImageView ivEffect;
        private ImageView ivMore;
        private ImageView ivPausePlay;


        public MyViewHolder(View itemView) {
            super(itemView);
            backgroundImport = itemView.findViewById(R.id.backgroundImport);
            ivCheck = itemView.findViewById(R.id.iv_check);
            ivPausePlay = itemView.findViewById(R.id.iv_pause_play);
            tvSong = itemView.findViewById(R.id.tv_effect);
            tvTime = itemView.findViewById(R.id.tv_time);
            ivEffect = itemView.findViewById(R.id.iv_effect);
            ivMore = itemView.findViewById(R.id.iv_more);
            if (type == TYPE_MY_AUDIO){
                ivMore.setVisibility(View.VISIBLE);
            }else{
                ivMore.setVisibility(View.GONE);
            }
        }
    }
}
