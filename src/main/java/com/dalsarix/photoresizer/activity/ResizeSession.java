/*
 * Holds the settings of one resize run: a profile string, a resize value, a list of Boolean
 * selections and a ProcessStatus stage. URIs are stored as strings and turned back into Uri
 * objects on read, with null entries kept in place so positions stay aligned.
 */
package com.dalsarix.photoresizer.activity;

import android.net.Uri;

import java.util.ArrayList;

public class ResizeSession {

    private String resizeProfile;
    private String valueResize;
    /**
     * Grows with each addUris call and is never cleared here; a null entry stands for a null Uri
     * so indexes keep matching.
     */
    ArrayList<String> mUriArr = new ArrayList<>();
    /**
     * Null until setSelections is called; the list reference is stored as given, so later changes
     * by the caller show through getSelections.
     */
    ArrayList<Boolean> mboolean;
    public enum ProcessStatus {START, RUNNING, COMPLETED, VIEW}
    private ProcessStatus processStatus;

    public ArrayList<Boolean> getSelections() {
        return mboolean;
    }

    public ProcessStatus getProcessStatus() {
        return processStatus;
    }

    public String getResizeProfile() {
        return resizeProfile;
    }

    public String getValueResize() {
        return valueResize;
    }

    /**
     * Builds a new list on each call, so editing the result does not change the session; a null
     * string becomes a null Uri at the same index.
     */
    public ArrayList<Uri> getUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String uriString : mUriArr) {
            if(uriString != null) {
                uris.add(Uri.parse(uriString));
            } else {
                uris.add(null);
            }
        }
        return uris;
    }

    public void setSelections(ArrayList<Boolean> selections) {
        this.mboolean = selections;
    }

    public void setProcessStatus(ProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public void setResizeProfile(String resizeProfile) {
        this.resizeProfile = resizeProfile;
    }

    public void setValueResize(String valueResize) {
        this.valueResize = valueResize;
    }

    public void addUris(ArrayList<Uri> uris) {
        for (Uri uri : uris) {
            if(uri != null) {
                mUriArr.add(uri.toString());
            } else {
                mUriArr.add(null);
            }
        }
    }
}
