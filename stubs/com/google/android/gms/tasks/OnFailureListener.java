// Stand-in for Google Play services Tasks: the failure listener of a Task; the real service is not rebuilt.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
