/*
 * Holds the inputs and progress of one batch resize: a list of URI strings, a list of Boolean
 * flags, a resize profile name, a resize value and a ProcessStatus stage. The class only stores
 * and returns references. The constructor and setters keep the very lists they are given rather
 * than copies, so later changes made by the caller show through the getters.
 */
package com.dalsarix.photoresizer.activity;

import java.util.ArrayList;

public class BatchProcess {

    private ProcessStatus processStatus;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly as
     * well as through getmUriArr.
     */
    ArrayList<String> mUriArr;
    /**
     * Package-private like mUriArr; the class itself attaches no meaning to the flags.
     */
    ArrayList<Boolean> mboolean;
    private String resizeProfile;
    private String valueResize;

    public BatchProcess() {
    }

    public BatchProcess(ProcessStatus processStatus, ArrayList<String> mUriArr, ArrayList<Boolean> mboolean, String resizeProfile, String valueResize) {
        this.processStatus = processStatus;
        this.mUriArr = mUriArr;
        this.mboolean = mboolean;
        this.resizeProfile = resizeProfile;
        this.valueResize = valueResize;
    }

    public ArrayList<String> getmUriArr() {
        return mUriArr;
    }

    public void setmUriArr(ArrayList<String> mUriArr) {
        this.mUriArr = mUriArr;
    }

    public ArrayList<Boolean> getMboolean() {
        return mboolean;
    }

    public void setMboolean(ArrayList<Boolean> mboolean) {
        this.mboolean = mboolean;
    }

    public String getResizeProfile() {
        return resizeProfile;
    }

    public void setResizeProfile(String resizeProfile) {
        this.resizeProfile = resizeProfile;
    }

    public String getValueResize() {
        return valueResize;
    }

    public void setValueResize(String valueResize) {
        this.valueResize = valueResize;
    }

    public ProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    /**
     * Stages a batch can be in. Nothing here moves a batch from one stage to the next; callers set
     * the stage through the constructor or setProcessStatus.
     */
    public enum ProcessStatus {
        START,
        RUNNING,
        COMPLETED,
        VIEW
    }
}
