/*
 * Turns progress reports into a status text and a 0–100 bar value, shown through a ProgressDialog
 * or a GuiServicesProvider status line depending on the constructor used. setUnits with the byte
 * marker switches both current and maximum values to byte formatting. setMax precomputes the
 * formatted maximum and the percentage multiplier that setProgress reuses on every update.
 */
package com.pelnono.platform.sharing;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.ProgressDialog;
import com.pelnono.platform.util.NumberFormatter;
import com.pelnono.platform.util.ProgressListener;

public class SharingProgressListener
implements ProgressListener {
    private static final long UPDATE_INTERVAL = 100; //ms
    public static final String USE_NUMBERFORMATTER_BYTES =
        "NumberFormatter.UseNumberFormatterBytes";

    private ProgressDialog dialog;
    private GuiServicesProvider gsp;

    private long max = 0;
    private String verb = null;
    private String units = null;
    private long lastWriteTime = 0;
    private boolean bytes = false;
    private String maxString = null;
    private String ofStr = null;
    private float maxMult = 0;

    public SharingProgressListener(ProgressDialog dialog, String ofStr) {
        if (dialog == null) {
            throw new IllegalArgumentException(
                "ProgressDialog must not be null");
        }
        this.dialog = dialog;
        this.ofStr = ofStr;
        dialog.getProgressBar().setMaximum(100);
    }

    public SharingProgressListener(GuiServicesProvider gsp, String ofStr) {
        if (gsp == null) {
            throw new IllegalArgumentException(
                "GuiServicesProvider must not be null");
        }
        this.gsp = gsp;
        this.ofStr = ofStr;
    }

    public void setMax(long max) {
        this.max = max;
        if (bytes) {
            maxString = NumberFormatter.formatBytes(
                max,
                1048576L);
        }
        // Scales progress to percent, e.g. max 400 gives 0.25, so progress 200 becomes bar value
        // 50.
        maxMult = 100.0f / max;
    }

    public void setProgress(long progress) {
        long now = System.currentTimeMillis();
        // Drops updates arriving within 100 ms of the last shown one; the first call always passes
        // because lastWriteTime starts at 0.
        if ((now - lastWriteTime) < UPDATE_INTERVAL) {
            return;
        }
        lastWriteTime = now;
        StringBuffer msg = new StringBuffer();
        if (verb != null) {
            msg.append(verb);
        }
        if (bytes) {
            msg.append(
                NumberFormatter.formatBytes(
                    progress,
                    1048576L));
        } else {
            msg.append(progress);
        }
        if (max > 0) {
            msg.append(ofStr);
            if (bytes) {
                msg.append(maxString);
            } else {
                msg.append(max);
            }
        }
        // In byte mode units holds the marker string itself, so it is not appended.
        if (units != null && !bytes) {
            msg.append(units);
        }
        if (gsp != null) {
            gsp.writeStatus(msg.toString());
        }
        if (dialog != null) {
            // The dialog's text only changes when both verb and units have been set; the bar
            // updates regardless.
            if (verb != null && units != null) {
                dialog.setStatusMessage(msg.toString());
            }
            int value = (int) ((float)progress * maxMult);
            // Clamps when progress exceeds max, e.g. 500 of 400 gives 125, shown as 100.
            if (value > 100) {
                value = 100;
            }
            dialog.getProgressBar().setValue(value);
        }
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public void setUnits(String units) {
        this.units = units;
        if (units.equals(USE_NUMBERFORMATTER_BYTES)) {
            bytes = true;
            // If setMax has not run yet, maxString is filled later by setMax, so either call order
            // works.
            if (max != 0) {
                maxString = NumberFormatter.formatBytes(
                    max,
                    1048576L);
            }
        }
    }
}
