/*
 * Base recognizer. On construction it copies its model from the class path into the app's files
 * dir, unless that edition is already there, and hands the file path to the native engine through
 * createRecognizer. Subclasses supply the model's name and edition, the engine calls and
 * recognizeCard, and release frees the engine.
 */
package com.sensetime.card;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the card recognizers: hands the model to the native engine as a file and starts it.
 */
public abstract class CardRecognizer {

    /**
     * Set before the abstract calls in the constructor run, so those calls can use it.
     */
    protected Context context;
    /**
     * ARGB pixels of the rectified card; the subclass sizes it, the engine fills it.
     */
    protected int[] rectifiedImage;

    /**
     * The abstract methods called here run inside the base constructor, before the subclass's own
     * field initializers, so their implementations must not depend on those fields.
     */
    public CardRecognizer(Context context) throws RecognizerInitFailException {
        this.context = context;
        // The edition is part of the file name, so a new edition of the model is copied again.
        File model = new File(context.getFilesDir(), getModelEdition() + "_" + getModelName());
        // A file left by an earlier copy is reused as it is; only a new edition or a deleted file
        // causes a copy.
        if (!model.exists()) {
            copyModel(model);
        }
        // A refusal ends construction with an exception, so a recognizer object exists only once
        // its engine has started.
        if (!createRecognizer(model.getAbsolutePath())) {
            throw new RecognizerInitFailException("the engine refused " + model);
        }
    }

    /**
     * Copies the model from the class path (/assets/name) to the given file.
     */
    private void copyModel(File model) throws RecognizerInitFailException {
        try (InputStream in = CardRecognizer.class.getResourceAsStream("/assets/" + getModelName())) {
            // Thrown before any file is created, so nothing is left on disk.
            if (in == null) {
                throw new RecognizerInitFailException("no model " + getModelName());
            }
            try (OutputStream out = new FileOutputStream(model)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // Removes a partial copy; otherwise exists() would pass on the next start and the
            // engine would get a truncated model.
            model.delete();
            throw new RecognizerInitFailException("cannot copy " + getModelName() + ": " + e);
        }
    }

    public void release() {
        destroyRecognizer();
    }

    public abstract Card recognizeCard(Bitmap cardBitmap);

    public abstract Bitmap getImgCardDetected();

    /**
     * Only a recognizer that finds faces gives one.
     */
    public Bitmap getImgCardFace() {
        return null;
    }

    protected abstract String getModelName();

    protected abstract String getModelEdition();

    protected abstract boolean createRecognizer(String model);

    protected abstract void destroyRecognizer();

    protected abstract void reset();

    protected abstract boolean isValid();

    protected abstract Card getCard();
}
