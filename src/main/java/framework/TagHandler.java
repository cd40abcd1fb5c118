/*
 * A Handler that carries an int tag naming the activity that owns it. ControlService compares this
 * tag to decide whether to start or finish an activity, and whether a removal request applies.
 */
package framework;

import android.os.Handler;

public class TagHandler extends Handler {

    public static final int LATEST_CONTACT_ACTIVITY_TAG = 0x00000011;
    public static final int CAMERA_ACTIVITY_TAG = 0x00000012;
    public static final int MAIN_ACTIVITY_TAG = 0x00000013;
    public static final int USUAL_CONTACT_ACTIVITY_TAG = 0x00000014;

    private int tag;

    /**
     * Leaves the tag at 0, which matches none of the constants below.
     */
    public TagHandler() {
    }

    public TagHandler(Callback callback, int tag) {
        super(callback);
        setTag(tag);
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

}
