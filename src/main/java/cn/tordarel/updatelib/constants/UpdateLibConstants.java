/*
 * Groups string constants as compile-time values: three action names, an extra key naming a
 * button, and the two button values.
 */
package cn.tordarel.updatelib.constants;

public class UpdateLibConstants {

    public static final String ACTION_UPDATE_DIALOG_BTN_CLICKED = "cn.tordarel.ott.ACTION_UPDATE_DIALOG_BTN_CLICKED";
    public static final String ACTION_DOWNLOAD_PROCESS_UPDATE = "cn.tordarel.ott.APP_DOWNLOAD_PROCESS_UPDATE";
    public static final String ACTION_DOWNLOAD_FINISHED = "cn.tordarel.ott.APP_DOWNLOAD_FINISHED";

    public static final String EXTRA_BTN_NAME = "btnName";
    public static final String BTN_UPDATE = "update";
    public static final String BTN_CANCEL = "cancel";

    /**
     * Private so the class only holds constants and can never be instantiated from outside.
     */
    private UpdateLibConstants() {

    }

}
