/*
 * Action codes held in settings for held buttons; ControlService.switchIntent opens or closes the
 * matching activity for each.
 */
package framework;

public interface RemoteIntent {
    public final static int INTENT_NULL = 0x00000001;

    public final static int INTENT_CAMERA = 0x00000011;
    public final static int INTENT_LATEST_CONTACTS = 0x00000012;
    public final static int INTENT_USUAL_CONTACTS = 0x00000013;

}
