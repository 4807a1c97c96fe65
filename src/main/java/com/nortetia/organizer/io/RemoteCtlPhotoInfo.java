/*
 * Has the same shape as RemoteCtlNext but is tagged remote_ctl_photo_info. It holds one photoInfo
 * string that toJson writes and parseJson requires.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCtlPhotoInfo extends MessageBody {

    public String photoInfo;

    public RemoteCtlPhotoInfo(String photoInfo) {
        this.photoInfo = photoInfo;
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        String ret = null;

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_REMOTE_CTL_PHOTO_INFO);
            // A null photoInfo leaves the key out, and parseJson below would then reject the
            // message.
            jsonObj.putOpt("photoInfo", photoInfo);

            ret = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public boolean parseJson(String jsonStr) {
        boolean ret = false;

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // A missing photoInfo key throws here, so the method returns false and createMessage
            // yields null.
            photoInfo = jsonObj.getString("photoInfo");

            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
