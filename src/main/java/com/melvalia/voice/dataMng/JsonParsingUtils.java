/*
 * Turns a JSON array of voice effect definitions into EffectObject instances, reading pitch, rate
 * and flag values from each entry and attaching reverb and eq parameter arrays.
 * parsingListEffectObject drives the work. For each entry it calls four private lookups that map
 * the effect's name to an icon, a pre-play icon, a playing icon and a background resource id. All
 * four lookups use the same twelve exact name keys, and each falls back to the Roboto resource for
 * any other name. Parsing is all-or-nothing: any JSONException discards the whole list and the
 * method returns null.
 */
package com.melvalia.voice.dataMng;

import com.melvalia.voice.R;
import com.melvalia.voice.constants.IVoiceChangerConstants;
import com.melvalia.voice.object.EffectObject;
import com.melvalia.voice.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析
 */
public class JsonParsingUtils implements IVoiceChangerConstants {
    public static final String TAG = "JsonParsingUtils";
    /**
     * 解析EffectObject json
     */
    public static ArrayList<EffectObject> parsingListEffectObject(String json) {
        // When StringUtils.isEmptyString reports the input as empty, the method returns null
        // before any parsing is attempted.
        if (StringUtils.isEmptyString(json)) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(json);
            int length = jsonArray.length();
            // An empty array such as [] skips this block and reaches the final return null, so a
            // null result means either no entries or a parse failure; callers never receive an
            // empty list.
            if (length > 0) {
                JSONObject jsonObject;
                ArrayList<EffectObject> effectObjectArrayList = new ArrayList<>();
                JSONArray reverb;
                JSONArray eq;
                for (int i = 0; i < length; i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    // id, name, pitch, rate and flanger are required: a missing key or a value of
                    // the wrong type throws JSONException, which abandons the whole list, not just
                    // this entry.
                    String id = jsonObject.getString("id");
                    String name = jsonObject.getString("name");
                    int pitch = jsonObject.getInt("pitch");
                    int rate = jsonObject.getInt("rate");
                    boolean flanger = jsonObject.getBoolean("flanger");
                    boolean reverse = false;
                    // opt returns null only when the key is absent, so reverse and echo default to
                    // false when missing; a present JSON null is JSONObject.NULL rather than Java
                    // null, and getBoolean then throws.
                    if (jsonObject.opt("reverse") != null) {
                        reverse = jsonObject.getBoolean("reverse");
                    }
                    boolean echo = false;
                    if (jsonObject.opt("echo") != null) {
                        echo = jsonObject.getBoolean("echo");
                    }
                    // All four resource ids are derived from the name alone; the id field plays no
                    // part in choosing them.
                    int image = getImage(name);
                    int download = getDownload(name);
                    int complete = getComplete(name);
                    int background = getBackground(name);
                    EffectObject effectObject = new EffectObject(id, name, pitch, rate, image, download, complete, background);
                    effectObject.setFlanger(flanger);
                    effectObject.setReverse(reverse);
                    effectObject.setEcho(echo);
                    // The object is added to the list before reverb and eq are set, but the list
                    // holds the same reference, so the later setters still show up in the returned
                    // list.
                    effectObjectArrayList.add(effectObject);
                    // Unlike eq, reverb is required: getJSONArray throws when the key is missing,
                    // and the whole parse returns null.
                    reverb = jsonObject.getJSONArray("reverb");
                    if (reverb.length() > 0) {
                        float[] reverbs = new float[3];
                        // Exactly three values are read. Anything past index 2 is ignored, and an
                        // array with one or two values makes getDouble throw, losing the whole
                        // list. For example, [0.5, 0.2, 0.8, 1.0] gives reverbs {0.5f, 0.2f,
                        // 0.8f}.
                        for (int j = 0; j < 3; j++) {
                            reverbs[j] = (float) reverb.getDouble(j);
                        }
                        effectObject.setReverb(reverbs);
                    }
                    // eq is optional; when the key is absent or the array is empty, setEq is never
                    // called for this entry.
                    if (jsonObject.opt("eq") != null) {
                        eq = jsonObject.getJSONArray("eq");
                        if (eq.length() > 0) {
                            float[] eqs = new float[3];
                            // The same three-value rule as reverb applies: fewer than three values
                            // abandon the whole list, and extras are dropped.
                            for (int j = 0; j < 3; j++) {
                                eqs[j] = (float) eq.getDouble(j);
                            }
                            effectObject.setEq(eqs);
                        }
                    }
                }
                return effectObjectArrayList;
            }
        } catch (JSONException e) {
            // The exception is only printed; the caller sees null, the same as for empty input.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取图片
     */
    private static int getImage(String effectObjectName) {
        // Names are compared exactly and case-sensitively. "Squirrel " with a trailing space is a
        // separate key from "Squirrel" and gets the _2 icon.
        if (effectObjectName.equals("Squirrel ")) {
            return R.mipmap.ic_effect_squirrel_2;
        }
        if (effectObjectName.equals("Giant")) {
            return R.mipmap.ic_effect_giant;
        }
        if (effectObjectName.equals("Roboto")) {
            return R.mipmap.ic_effect_roboto;
        }
        if (effectObjectName.equals("Cave")) {
            return R.mipmap.ic_effect_cave;
        }
        if (effectObjectName.equals("Monster")) {
            return R.mipmap.ic_effect_monster;
        }
        if (effectObjectName.equals("Nervous")) {
            return R.mipmap.ic_effect_nervous;
        }
        if (effectObjectName.equals("Drunk")) {
            return R.mipmap.ic_effect_drunk;
        }
        if (effectObjectName.equals("Squirrel")) {
            return R.mipmap.ic_effect_squirrel;
        }
        if (effectObjectName.equals("Baby")) {
            return R.mipmap.ic_effect_baby;
        }
        if (effectObjectName.equals("Call")) {
            return R.mipmap.ic_effect_call;
        }
        if (effectObjectName.equals("Duck")) {
            return R.mipmap.ic_effect_duck;
        }
        if (effectObjectName.equals("Old Man")) {
            return R.mipmap.ic_effect_old_man;
        }
        // Any name not matched above falls back to the Roboto icon, so an unknown effect still
        // gets a valid resource id.
        return R.mipmap.ic_effect_roboto;
    }

    /**
     * 获取图片
     */
    private static int getBackground(String effectObjectName) {
        // Uses the same twelve name keys as getImage but returns drawable background ids instead
        // of mipmap icons.
        if (effectObjectName.equals("Squirrel ")) {
            return R.drawable.ic_background_drawable_squirrel_2_;
        }
        if (effectObjectName.equals("Giant")) {
            return R.drawable.ic_background_drawable_giant_;
        }
        if (effectObjectName.equals("Roboto")) {
            return R.drawable.ic_background_drawable_roboto_;
        }
        if (effectObjectName.equals("Cave")) {
            return R.drawable.ic_background_drawable_cave_;
        }
        if (effectObjectName.equals("Monster")) {
            return R.drawable.ic_background_drawable_monster_;
        }
        if (effectObjectName.equals("Nervous")) {
            return R.drawable.ic_background_drawable_nervous_;
        }
        if (effectObjectName.equals("Drunk")) {
            return R.drawable.ic_background_drawable_drunk_;
        }
        if (effectObjectName.equals("Squirrel")) {
            return R.drawable.ic_background_drawable_squirrel_;
        }
        if (effectObjectName.equals("Baby")) {
            return R.drawable.ic_background_drawable_baby_;
        }
        if (effectObjectName.equals("Call")) {
            return R.drawable.ic_background_drawable_call_;
        }
        if (effectObjectName.equals("Duck")) {
            return R.drawable.ic_background_drawable_duck_;
        }
        if (effectObjectName.equals("Old Man")) {
            return R.drawable.ic_background_drawable_old_man_;
        }
        // Unmatched names get the Roboto background.
        return R.drawable.ic_background_drawable_roboto_;
    }
  
    /**
     * 获取未播放前图片
     */
    private static int getDownload(String effectObjectName) {
        // Returns the icon shown before the effect is played, keyed the same way as getImage.
        if (effectObjectName.equals("Squirrel ")) {
            return R.mipmap.ic_effect_squirrel_download_2;
        }
        if (effectObjectName.equals("Giant")) {
            return R.mipmap.ic_effect_giant_download;
        }
        if (effectObjectName.equals("Roboto")) {
            return R.mipmap.ic_effect_roboto_download;
        }
        if (effectObjectName.equals("Cave")) {
            return R.mipmap.ic_effect_cave_download;
        }
        if (effectObjectName.equals("Monster")) {
            return R.mipmap.ic_effect_monster_download;
        }
        if (effectObjectName.equals("Nervous")) {
            return R.mipmap.ic_effect_nervous_download;
        }
        if (effectObjectName.equals("Drunk")) {
            return R.mipmap.ic_effect_drunk_download;
        }
        if (effectObjectName.equals("Squirrel")) {
            return R.mipmap.ic_effect_squirrel_download;
        }
        if (effectObjectName.equals("Baby")) {
            return R.mipmap.ic_effect_baby_download;
        }
        if (effectObjectName.equals("Call")) {
            return R.mipmap.ic_effect_call_download;
        }
        if (effectObjectName.equals("Duck")) {
            return R.mipmap.ic_effect_duck_download;
        }
        if (effectObjectName.equals("Old Man")) {
            return R.mipmap.ic_effect_old_man_download;
        }
        // Unmatched names get the Roboto pre-play icon.
        return R.mipmap.ic_effect_roboto_download;
    }

    /**
     * 获取播放时图片
     */
    private static int getComplete(String effectObjectName) {
        // Returns the icon shown while the effect is playing, with the same keys and Roboto
        // fallback as the other lookups.
        if (effectObjectName.equals("Squirrel ")) {
            return R.mipmap.ic_effect_squirrel_complete_2;
        }
        if (effectObjectName.equals("Giant")) {
            return R.mipmap.ic_effect_giant_complete;
        }
        if (effectObjectName.equals("Roboto")) {
            return R.mipmap.ic_effect_roboto_complete;
        }
        if (effectObjectName.equals("Cave")) {
            return R.mipmap.ic_effect_cave_complete;
        }
        if (effectObjectName.equals("Monster")) {
            return R.mipmap.ic_effect_monster_complete;
        }
        if (effectObjectName.equals("Nervous")) {
            return R.mipmap.ic_effect_nervous_complete;
        }
        if (effectObjectName.equals("Drunk")) {
            return R.mipmap.ic_effect_drunk_complete;
        }
        if (effectObjectName.equals("Squirrel")) {
            return R.mipmap.ic_effect_squirrel_complete;
        }
        if (effectObjectName.equals("Baby")) {
            return R.mipmap.ic_effect_baby_complete;
        }
        if (effectObjectName.equals("Call")) {
            return R.mipmap.ic_effect_call_complete;
        }
        if (effectObjectName.equals("Duck")) {
            return R.mipmap.ic_effect_duck_complete;
        }
        if (effectObjectName.equals("Old Man")) {
            return R.mipmap.ic_effect_old_man_complete;
        }
        return R.mipmap.ic_effect_roboto_complete;
    }
}
