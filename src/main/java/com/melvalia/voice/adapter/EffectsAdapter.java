/*
 * Shows EffectObject rows with image, name, background, save icon and lock icon, and passes taps
 * to an OnEffectListener. An effect counts as unlocked when TinyDb holds true under "effect_" plus
 * its name, and the lock icon's visibility, set on bind, decides what a tap does. On an unlocked
 * row a tap plays the effect and the save icon downloads it. On a locked row either tap writes the
 * unlock flag: the row tap then calls onResult, and the save tap opens PayNewActivity and closes
 * the hosting EffectsActivity.
 */
package com.melvalia.voice.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.melvalia.voice.EffectsActivity;
import com.melvalia.voice.PayNewActivity;
import com.melvalia.voice.R;
import com.melvalia.voice.object.EffectObject;
import com.melvalia.voice.utils.TinyDb;

import java.util.List;

public class EffectsAdapter extends RecyclerView.Adapter<EffectsAdapter.MyViewHolder> {

    private Activity context;
    private List<EffectObject> effectObjects;
    /**
     * Set when an unlocked row is tapped; -1 until then.
     */
    private int selectPosition = -1;

    private OnEffectListener listener;

    private TinyDb tinyDb;

    public EffectsAdapter(Activity context, List<EffectObject> effectObjects, OnEffectListener listener) {
        tinyDb = new TinyDb(context);
        this.context = context;
        this.effectObjects = effectObjects;
        this.listener = listener;
    }

    @Override
    public EffectsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_row_item, parent, false);
        return new EffectsAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EffectsAdapter.MyViewHolder holder, final int position) {
        final EffectObject effectObject = effectObjects.get(position);

        // A playing effect shows the pause icon in place of its image
        holder.ivEffect.setImageResource(effectObject.isPlaying() ? R.mipmap.ic_recording_pause : effectObject.getImage());
        holder.tvEffect.setText(effectObject.getName());
        holder.mainView.setBackground(context.getResources().getDrawable(effectObject.getBackground()));

        // The key joins "effect_" and the effect name, so two effects with the same name share one
        // lock flag.
        if(tinyDb.getBoolean("effect_"+effectObject.getName())){
            holder.ivLock.setVisibility(View.GONE);
        }else{
            holder.ivLock.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock check reads the icon set during this bind. Writing the flag below does
                // not rebind, so the lock icon stays until the row is bound again.
                if(holder.ivLock.getVisibility() == View.GONE) {
                    if (listener != null) {
                        selectPosition = position;
                        listener.onPlayEffect(effectObject);
                    }
                }
                else{
                    // Marks the effect unlocked before notifying the listener.
                    tinyDb.putBoolean("effect_"+effectObject.getName(),true);
                    if (listener != null) {
                        listener.onResult(effectObject);
                    }
                }
            }
        });

        holder.ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(holder.ivLock.getVisibility() == View.GONE) {
                    if (listener != null) {
                        listener.onDownloadEffect(effectObject);
                    }
                }else{
                    Toast.makeText(context, "please wait we are serving ads for you", Toast.LENGTH_SHORT).show();
                    tinyDb.putBoolean("effect_"+effectObject.getName(),true);
                    Intent intent = new Intent(context, PayNewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("FROM", "EFFECT");
                    // Casts the context to EffectsActivity to read its audio path, so this branch
                    // requires the adapter to be hosted by EffectsActivity. The path is forwarded
                    // as KEY_PATH_AUDIO.
                    intent.putExtra("KEY_PATH_AUDIO",((EffectsActivity)context).mPathAudio);
                    context.startActivity(intent);
                    ((EffectsActivity)context).finish();
                }
            }
        });

        // Downloaded effects show the complete icon and disable the save button, so the save click
        // handler set above cannot fire for them.
        if (effectObject.isDownloaded()) {
            holder.ivSave.setEnabled(false);
            holder.ivSave.setImageResource(effectObject.getComplete());
        } else {
            holder.ivSave.setEnabled(true);
            holder.ivSave.setImageResource(effectObject.getDownload());
        }
    }

    @Override
    public int getItemCount() {
        return effectObjects.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout mainView;
        private ImageView ivEffect;
        private TextView tvEffect;
        private ImageView ivSave;
        private ImageView ivLock;

        public MyViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.main_view);
            ivEffect = itemView.findViewById(R.id.iv_effect);
            tvEffect = itemView.findViewById(R.id.tv_effect);
            ivSave = itemView.findViewById(R.id.iv_save);
            ivLock = itemView.findViewById(R.id.iv_lock);
        }
    }

    public interface OnEffectListener {
        void onPlayEffect(EffectObject effectObject);

        void onDownloadEffect(EffectObject effectObject);

        void onResult(EffectObject effectObject);
    }
}
