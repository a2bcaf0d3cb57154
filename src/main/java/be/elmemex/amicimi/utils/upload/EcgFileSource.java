package be.elmemex.amicimi.utils.upload;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;

import io.tus.java.client.TusUpload;

/**
 * A tus upload of a recorded ECG file: its length as size, a stream over the file, a fingerprint of path and size
 * (the key under which a partly done upload is resumed) and the file name as "filename" metadata.
 */
public class EcgFileSource extends TusUpload {

    public EcgFileSource(File file, Context context) throws FileNotFoundException {
        setInputStream(new FileInputStream(file));
        setSize(file.length());
        setFingerprint(file.getAbsolutePath() + "-" + file.length());
        setMetadata(Collections.singletonMap("filename", file.getName()));
    }
}
