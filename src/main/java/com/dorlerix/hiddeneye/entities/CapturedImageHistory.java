/*
 * Describes one stored Realm record of a captured photo: its path, file name, capture Date, a
 * separate time string and an app package. Callers use the three-argument constructor, then the
 * setters for the other two fields.
 */
package com.dorlerix.hiddeneye.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class CapturedImageHistory extends RealmObject {

    private String mPhotoPath;

    /**
     * The file name is the primary key, so no two stored records can share a file name.
     */
    @PrimaryKey
    private String mFileName;

    private Date mCurrenTime;

    private String mPhotoTime;

    private String mAppPackage;

    public String getmPhotoPath() {
        return mPhotoPath;
    }

    public String getmFileName() {
        return mFileName;
    }

    public Date getmCurrenTime() {
        return mCurrenTime;
    }

    /**
     * mPhotoTime and mAppPackage stay null until their setters run.
     */
    public CapturedImageHistory(String photoPath, String fileName, Date currentTime) {
        this.mPhotoPath = photoPath;
        this.mFileName = fileName;
        this.mCurrenTime = currentTime;
    }

    /**
     * Realm needs a public no-argument constructor to build instances when it reads records.
     */
    public CapturedImageHistory() {
    }

    public String getmAppPackage() {
        return mAppPackage;
    }

    public void setmAppPackage(String app) {
        mAppPackage = app;
    }

    public void setmPhotoPath(String path) {
        mPhotoPath = path;
    }

    public void setmFileName(String fileName) {
        mFileName = fileName;
    }

    public void setmCurrenTime(Date curTime) {
        mCurrenTime = curTime;
    }

    public void setmPhotoTime(String time) {
        mPhotoTime = time;
    }

    public String getmPhotoTime() {
        return mPhotoTime;
    }
}
