/*
 * One lazily created holder for the effect list, shared across the app: getInstance builds it on
 * its first call under the class lock, setListEffectObjects stores the list as given, and
 * onResetState clears every stored effect's playing flag. The list stays null until it is set.
 */
package com.melvalia.voice.dataMng;

import com.melvalia.voice.object.EffectObject;

import java.util.ArrayList;

/**
 * Holds the effects parsed from effects.dat for the whole app.
 */
public class TotalDataManager {

    private static TotalDataManager instance;

    private ArrayList<EffectObject> listEffectObjects;

    private TotalDataManager() {
    }

    public static synchronized TotalDataManager getInstance() {
        if (instance == null) {
            instance = new TotalDataManager();
        }
        return instance;
    }

    public ArrayList<EffectObject> getListEffectObjects() {
        return listEffectObjects;
    }

    public void setListEffectObjects(ArrayList<EffectObject> listEffectObjects) {
        this.listEffectObjects = listEffectObjects;
    }

    /**
     * No effect is playing any more.
     */
    public void onResetState() {
        // Does nothing while no list has been set.
        if (listEffectObjects != null) {
            for (EffectObject effectObject : listEffectObjects) {
                effectObject.setPlaying(false);
            }
        }
    }
}
