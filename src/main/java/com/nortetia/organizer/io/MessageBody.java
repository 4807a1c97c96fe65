/*
 * Turns an incoming JSON text into one typed message object. Every message carries its kind under
 * the "type" key. createMessage reads that key, creates an empty instance of the matching
 * subclass, then lets that instance fill itself from the same text through parseJson. The KEY_
 * constants name fields inside a message's JSON object, and the MSG_TYPE_ constants are the values
 * the type field may hold. The subclasses shown pair parseJson with a toJson that writes their own
 * type value back, so one side's toJson output is what createMessage on the other side expects.
 */
package com.nortetia.organizer.io;

import com.nortetia.screensharesuite.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBody {

    /**
     * KEY_MESSAGE_TYPE is the only key createMessage reads itself; the other keys name payload
     * fields that the message classes write and read.
     */
    public static final String KEY_MESSAGE_TYPE = "type";
    public static final String KEY_VERSION = "app_version";
    public static final String KEY_NAME = "name";
    public static final String KEY_RESPONSE_CODE = "response_code";
    public static final String KEY_DATABASE_ID = "database_id";
    public static final String KEY_SYNCDB_PATH = "syncdb_path";
    public static final String KEY_GROUP_TYPE = "group_type";
    public static final String KEY_DATA_VERSION = "data_version";
    public static final String KEY_SILENT_SEND = "send_silent";
    public static final String KEY_FILE_LIST = "file_list";
    public static final String KEY_CACHE_BASE = "cache_base";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_SEND_FILE_PURPOSE = "send_file_purpose";
    public static final String KEY_FILE_PATH = "file_path";
    public static final String KEY_UIHIERARCHY = "ui_hierarchy";
    public static final String KEY_READY = "ready";
    public static final String KEY_SENDER = "sender";

    // Message type for sync
    public static final String MSG_TYPE_START_ORGANIZER_REQUEST = "start_organizer";
    /**
     * createMessage compares these strings with equals against the type field, so changing one
     * stops decoding for any sender still using the old text.
     */
    public static final String MSG_TYPE_START_ORGANIZER_COMPLETED = "start_organizer_completed";
    public static final String MSG_TYPE_SYNC_FINISH_SIGNAL = "sync_finish_signal";
    public static final String MSG_TYPE_SYNC_REQUEST = "sync_request";
    public static final String MSG_TYPE_SYNC_RESPONSE = "sync_response";
    public static final String MSG_TYPE_SYNC_SIGNAL = "sync_signal";
    public static final String MSG_TYPE_DETACH_SIGNAL = "detach_signal";

    // Message type for thumbnail
    public static final String MSG_TYPE_THUMBNAIL_REQUEST = "thumbnail_request";
    public static final String MSG_TYPE_THUMBNAIL_REQUEST_CANCEL = "thumbnail_requst_cancel";
    public static final String MSG_TYPE_THUMBNAIL_SENDING_FAILED = "thumbnail_send_failed";

    // Message type for download/upload file
    public static final String MSG_TYPE_COPY_FILE_REQUEST = "copy_file_request";
    public static final String MSG_TYPE_COPY_FILE_RESPONSE = "copy_file_response";
    public static final String MSG_TYPE_SEND_FILE_REQUEST = "send_file_request";
    public static final String MSG_TYPE_QUERY_CACHED_STATUS = "query_cached_status";
    public static final String MSG_TYPE_RESPONSE_CACHED_STATUS = "response_cached_status";
    public static final String MSG_TYPE_SEND_FILE_ERROR = "send_file_error";
    public static final String MSG_TYPE_DOWNLOAD_FILE_CANCEL = "download_file_cancel";
    public static final String MSG_TYPE_OPEN_FILE = "open_file";
    public static final String MSG_TYPE_DELETE_FILE_REQUEST = "delete_file";
    public static final String MSG_TYPE_DELETE_FILE_SIGNAL = "delete_file_signal";
    public static final String MSG_TYPE_PRELOAD_FILE_REQUEST = "preload_file_request";
    public static final String MSG_TYPE_PRELOAD_FILE_CANCEL = "preload_file_cancel";
    public static final String MSG_TYPE_PRELOAD_FILE_FAILED = "preload_file_failed";

    public static final String MSG_TYPE_SEND_FILE_CANCEL = "send_file_cancel";

    // Message type for bookmark
    public static final String MSG_TYPE_OPEN_BOOKMARK = "open_bookmark";

    // Message type for refresh
    public static final String MSG_TYPE_REFRESH_SIGNAL = "refresh_signal";
    public static final String MSG_TYPE_REFRESH_CANCEL = "refresh_cancel";

    // Message type for delete group
    public static final String MSG_TYPE_DELETE_GROUP_REQUEST = "delete_group";
    public static final String MSG_TYPE_DELETE_GROUP_SIGNAL = "delete_group_signal";

    // Message type for Remote Control
    public static final String MSG_TYPE_REMOTE_CTL_NEXT = "remote_ctl_next";
    public static final String MSG_TYPE_REMOTE_CTL_PHOTO_INFO = "remote_ctl_photo_info";

    /**
     * Factory for incoming messages. It returns a filled subclass instance, or null when the text
     * is not valid JSON, has no type field, names an unhandled type, or is rejected by the chosen
     * subclass's parseJson. JSONException is caught here, so callers get null rather than an
     * exception and must check for it.
     */
    public static MessageBody createMessage(String jsonStr) {
        MessageBody msgBody = null;

        try {
            // The text is parsed here only to read the type; each subclass parses the same string
            // again inside parseJson.
            JSONObject jsonObj = new JSONObject(jsonStr);
            String type = jsonObj.getString(KEY_MESSAGE_TYPE);
            if (MSG_TYPE_START_ORGANIZER_REQUEST.equals(type)) {
                msgBody = new StartOrganizerRequest();
            } else if (MSG_TYPE_START_ORGANIZER_COMPLETED.equals(type)) {
                msgBody = new StartOrganizerCompleted(false);
            } else if (MSG_TYPE_SYNC_REQUEST.equals(type)) {
                msgBody = new SyncRequest();
            } else if (MSG_TYPE_SYNC_RESPONSE.equals(type)) {
                msgBody = new SyncResponse();
            } else if (MSG_TYPE_SYNC_SIGNAL.equals(type)) {
                msgBody = new SyncSignal();
            } else if (MSG_TYPE_SYNC_FINISH_SIGNAL.equals(type)) {
                msgBody = new SyncFinishSignal();
            } else if (MSG_TYPE_DETACH_SIGNAL.equals(type)) {
                msgBody = new DetachSignal();
            } else if (MSG_TYPE_THUMBNAIL_REQUEST.equals(type)) {
                msgBody = new ThumbnailRequest(null);
            } else if (MSG_TYPE_THUMBNAIL_REQUEST_CANCEL.equals(type)) {
                msgBody = new ThumbnailRequestCancel();
            } else if (MSG_TYPE_THUMBNAIL_SENDING_FAILED.equals(type)) {
                msgBody = new ThumbnailSendingFailed(null);
            } else if (MSG_TYPE_COPY_FILE_REQUEST.equals(type)) {
                msgBody = new CopyFileRequest(null, 0, false);
            } else if (MSG_TYPE_COPY_FILE_RESPONSE.equals(type)) {
                msgBody = new CopyFileResponse();
            } else if (MSG_TYPE_DOWNLOAD_FILE_CANCEL.equals(type)) {
                msgBody = new DownloadFileCancel();
            } else if (MSG_TYPE_SEND_FILE_REQUEST.equals(type)) {
                // The arguments given to the constructor barely matter, because
                // SendFileRequest.parseJson assigns fileList and silent from the JSON right after
                // this.
                msgBody = new SendFileRequest(null, false);
            } else if (MSG_TYPE_QUERY_CACHED_STATUS.equals(type)) {
                msgBody = new QueryCachedStatusRequest(null);
            } else if (MSG_TYPE_SEND_FILE_ERROR.equals(type)) {
                msgBody = new SendFileErrorSignal(null);
            } else if (MSG_TYPE_SEND_FILE_CANCEL.equals(type)) {
                msgBody = new SendFileCancel();
            } else if (MSG_TYPE_OPEN_BOOKMARK.equals(type)) {
                msgBody = new OpenBookmarkSignal();
            } else if (MSG_TYPE_OPEN_FILE.equals(type)) {
                msgBody = new OpenFileSignal(null);
            } else if (MSG_TYPE_REFRESH_SIGNAL.equals(type)) {
                msgBody = new RefreshSignal();
            } else if (MSG_TYPE_REFRESH_CANCEL.equals(type)) {
                msgBody = new RefreshCancel();
            } else if (MSG_TYPE_DELETE_FILE_REQUEST.equals(type)) {
                msgBody = new DeleteFileRequest(null);
            } else if (MSG_TYPE_DELETE_FILE_SIGNAL.equals(type)) {
                msgBody = new DeleteFileSignal(null);
            } else if (MSG_TYPE_DELETE_GROUP_REQUEST.equals(type)) {
                msgBody = new DeleteGroupRequest();
            } else if (MSG_TYPE_DELETE_GROUP_SIGNAL.equals(type)) {
                msgBody = new DeleteGroupSignal();
            } else if (MSG_TYPE_PRELOAD_FILE_REQUEST.equals(type)) {
                // PreloadFileRequest.parseJson overwrites both filePath and purpose, so null and 0
                // do not survive a successful parse.
                msgBody = new PreloadFileRequest(null, 0);
            } else if (MSG_TYPE_PRELOAD_FILE_CANCEL.equals(type)) {
                msgBody = new PreloadFileCancel();
            } else if (MSG_TYPE_PRELOAD_FILE_FAILED.equals(type)) {
                msgBody = new PreloadFileFailed();
            } else if (MSG_TYPE_REMOTE_CTL_NEXT.equals(type)) {
                msgBody = new RemoteCtlNext(null);
            } else if (MSG_TYPE_REMOTE_CTL_PHOTO_INFO.equals(type)) {
                msgBody = new RemoteCtlPhotoInfo(null);
            } else {
                Log.e("MessageBody", "Can not parse the message: " + jsonStr);
            }

            if (msgBody != null) {
                // A false return from the subclass means its fields could not be read. The partly
                // filled object is discarded so that callers see null instead of partial data.
                if (!msgBody.parseJson(jsonStr)) {
                    msgBody = null;
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing type key lands here; the stack trace is printed and the
            // method falls through to return null.
            e.printStackTrace();
        }

        return msgBody;
    }

    /**
     * This method is used to parse the message.
     */
    public boolean parseJson(String jsonStr) {
        // The base class accepts nothing. Subclasses override this to fill their fields and return
        // true; a class that does not override it makes createMessage return null for its type.
        return false;
    }

}
