// Stand-in for MobTech SMSSDK (not served by any reachable registry), written for this project from the app's calls:
// the callback SMSSDK reports its events to.
package cn.smssdk;

public abstract class EventHandler {
    /** Called on a background thread with an SMSSDK.EVENT_* code, RESULT_COMPLETE or RESULT_ERROR, and the event's data. */
    public void afterEvent(int event, int result, Object data) {
    }
}
