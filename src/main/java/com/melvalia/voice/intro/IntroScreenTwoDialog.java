package com.melvalia.voice.intro;

import com.melvalia.voice.R;

/**
 * IntroScreenTwoDialog: page two of the intro shown on the first start of the recording screen.
 * Like page one, its next control closes it and reports OnClose.
 */
public class IntroScreenTwoDialog extends IntroScreenOneDialog {

    public IntroScreenTwoDialog(Callback back) {
        super(back, R.layout.dialog_intro_two);
    }

    /** The system re-creates a shown dialog with this; having no callback, it closes. */
    public IntroScreenTwoDialog() {
        this(null);
    }
}
