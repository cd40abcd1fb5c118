/*
 * Integer codes for headset button events; ControlService.switchEvent matches the button value
 * from each user-action event against them, and ignores KEY_NULL.
 */
package framework;

public interface RemoteKey {

    static final int KEY_NULL = 0x00000000;
    static final int KEY_ENTER_CLICK = 0x000060C0;
    static final int KEY_ENTER_HOLD = 0x000060C1;
    static final int KEY_POWER_DOWN = 0x000060C8;
    static final int KEY_VOLUME_UP_CLICK = 0x000060C4;
    static final int KEY_VOLUME_UP_HOLD = 0x000060C5;
    static final int KEY_VOLUME_DOWN_CLICK = 0x000060C2;
    static final int KEY_VOLUME_DOWN_HOLD = 0x000060C3;
}
