/*
 * Carries one photoInfo string for the remote_ctl_next message. The field is stored under the
 * literal key photoInfo rather than a shared KEY_ constant, and parseJson requires it.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCtlNext extends com.nortetia.organizer.io.MessageBody {

    public String photoInfo;

    public RemoteCtlNext(String photoInfo) {
        this.photoInfo = photoInfo;
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        String ret = null;

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_REMOTE_CTL_NEXT);
            // putOpt leaves the key out when photoInfo is null, and this class's parseJson then
            // rejects such a message.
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
            // getString throws when photoInfo is absent, so the method returns false and
            // createMessage yields null.
            photoInfo = jsonObj.getString("photoInfo");

            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
