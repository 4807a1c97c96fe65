/*
 * Converts between command indexes and small JSON messages. Each RCMP_COMMANDS constant's ordinal
 * is its command index. The parser singleton caches each command string with its ordinal, so
 * getCMDIndex can turn received bytes back into an index. buildCommand goes the other way, writing
 * the command string under RCMP_CMD_KEY along with any bundle entries. The reader helpers return
 * null rather than throwing on null input, bad JSON or a missing key.
 */
package com.spring.remotecontrolmediaplayer.communication;

import android.os.Bundle;

import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.ObjectCache;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RCMPCmdsParser {
    //RCMP_COMMANDS_COUNT must stay at the end
    public enum RCMP_COMMANDS {
        //RC audio commands
        RC_AUDIO_PLAY_DATA_INDEX("RC_AUDIO_CMD_PLAY_DATA"),
        RC_AUDIO_LAUNCHED_ACK_INDEX("RC_AUDIO_CMD_LAUNCHED_ACK"),
        RC_AUDIO_PLAY_INDEX("RC_AUDIO_CMD_PLAY"),
        RC_AUDIO_PAUSE_INDEX("RC_AUDIO_CMD_PAUSE"),
        RC_AUDIO_STOP_INDEX("RC_AUDIO_CMD_STOP"),
        RC_AUDIO_SEEK_INDEX("RC_AUDIO_CMD_SEEK"),
        RC_AUDIO_INFO_INDEX("RC_AUDIO_CMD_INFO"),
        RC_AUDIO_VOLUME_REQ_INDEX("RC_AUDIO_CMD_VOLUME_REQ"),
        RC_AUDIO_HB_REQ_INDEX("RC_AUDIO_CMD_HB_REQ"),
        RC_AUDIO_HB_ACK_INDEX("RC_AUDIO_CMD_HB_ACK"),
        RC_AUDIO_MONITOR_VOLUME_INDEX("RC_AUDIO_CMD_MONITOR_VOLUME"),
        RC_AUDIO_REQ_RP_TO_FOREGROUND_INDEX("RC_AUDIO_CMD_REQ_RP_TO_FOREGROUND"),
        RC_AUDIO_INFO_TO_RP_INDEX("RC_AUDIO_CMD_INFO_TO_RP"),
        RC_AUDIO_REQ_RP_EXIT_INDEX("RC_AUDIO_CMD_REQ_RP_EXIT"),
        RC_AUDIO_CLOSE_INDEX("RC_AUDIO_CMD_CLOSE"),

        //RP audio commands
        RP_AUDIO_STATE_INDEX("RP_AUDIO_CMD_STATE"),
        RP_AUDIO_PREPARED_INDEX("RP_AUDIO_CMD_PREPARED"),
        RP_AUDIO_ERROR_INDEX("RP_AUDIO_CMD_ERROR"),
        RP_AUDIO_NEXT_INDEX("RP_AUDIO_CMD_NEXT"),
        RP_AUDIO_PREVIOUS_INDEX("RP_AUDIO_CMD_PREVIOUS"),
        RP_AUDIO_PLAYINFO_INDEX("RP_AUDIO_CMD_PLAYINFO"),
        RP_AUDIO_DURATION_INDEX("RP_AUDIO_CMD_DURATION"),
        RP_AUDIO_VOLUME_INFO_INDEX("RP_AUDIO_CMD_VOLUME_INFO"),
        RP_AUDIO_HB_REQ_INDEX("RP_AUDIO_CMD_HB_REQ"),
        RP_AUDIO_HB_ACK_INDEX("RP_AUDIO_CMD_HB_ACK"),
        RP_AUDIO_REQURL_INDEX("RP_AUDIO_CMD_REQ_URL"),
        RP_AUDIO_LAUNCHED_ACK_INDEX("RP_AUDIO_CMD_LAUNCHED_ACK"),
        RP_AUDIO_REQ_RC_TO_FOREGROUND_INDEX("RP_AUDIO_CMD_REQ_RC_TO_FOREGROUND"),
        RP_AUDIO_EXIT_INDEX("RP_AUDIO_CMD_EXIT"),


        //RC video commands
        RC_VIDEO_PLAY_DATA_INDEX("RC_VIDEO_CMD_PLAY_DATA"),
        RC_VIDEO_LAUNCHED_ACK_INDEX("RC_VIDEO_CMD_LAUNCHED_ACK"),
        RC_VIDEO_PLAY_INDEX("RC_VIDEO_CMD_PLAY"),
        RC_VIDEO_PAUSE_INDEX("RC_VIDEO_CMD_PAUSE"),
        RC_VIDEO_STOP_INDEX("RC_VIDEO_CMD_STOP"),
        RC_VIDEO_SEEK_INDEX("RC_VIDEO_CMD_SEEK"),
        RC_VIDEO_INFO_INDEX("RC_VIDEO_CMD_INFO"),
        RC_VIDEO_VOLUME_REQ_INDEX("RC_VIDEO_CMD_VOLUME_REQ"),
        RC_VIDEO_HB_REQ_INDEX("RC_VIDEO_CMD_HB_REQ"),
        RC_VIDEO_HB_ACK_INDEX("RC_VIDEO_CMD_HB_ACK"),
        RC_VIDEO_MONITOR_VOLUME_INDEX("RC_VIDEO_CMD_MONITOR_VOLUME"),
        RC_VIDEO_REQ_RP_TO_FOREGROUND_INDEX("RC_VIDEO_CMD_REQ_RP_TO_FOREGROUND"),
        RC_VIDEO_INFO_TO_RP_INDEX("RC_VIDEO_CMD_INFO_TO_RP"),
        RC_VIDEO_REQ_RP_EXIT_INDEX("RC_VIDEO_CMD_REQ_RP_EXIT"),
        RC_VIDEO_CLOSE_INDEX("RC_VIDEO_CMD_CLOSE"),

        //RP video commands
        RP_VIDEO_STATE_INDEX("RP_VIDEO_CMD_STATE"),
        RP_VIDEO_PREPARED_INDEX("RP_VIDEO_CMD_PREPARED"),
        RP_VIDEO_ERROR_INDEX("RP_VIDEO_CMD_ERROR"),
        RP_VIDEO_NEXT_INDEX("RP_VIDEO_CMD_NEXT"),
        RP_VIDEO_PREVIOUS_INDEX("RP_VIDEO_CMD_PREVIOUS"),
        RP_VIDEO_PLAYINFO_INDEX("RP_VIDEO_CMD_PLAYINFO"),
        RP_VIDEO_DURATION_INDEX("RP_VIDEO_CMD_DURATION"),
        RP_VIDEO_VOLUME_INFO_INDEX("RP_VIDEO_CMD_VOLUME_INFO"),
        RP_VIDEO_HB_REQ_INDEX("RP_VIDEO_CMD_HB_REQ"),
        RP_VIDEO_HB_ACK_INDEX("RP_VIDEO_CMD_HB_ACK"),
        RP_VIDEO_REQURL_INDEX("RP_VIDEO_CMD_REQ_URL"),
        RP_VIDEO_LAUNCHED_ACK_INDEX("RP_VIDEO_CMD_LAUNCHED_ACK"),
        RP_VIDEO_REQ_RC_TO_FOREGROUND_INDEX("RP_VIDEO_CMD_REQ_RC_TO_FOREGROUND"),
        RP_VIDEO_EXIT_INDEX("RP_VIDEO_CMD_EXIT"),
        /**
         * Sentinel with no command string. Its ordinal, 58, equals the number of real commands, so
         * loops stop before it; it must stay last.
         */
        RCMP_COMMANDS_COUNT(null);
        /**
         * The text sent in messages. Since the ordinal is the index, inserting a constant anywhere
         * shifts every later index.
         */
        private String cmdstr;
        RCMP_COMMANDS(String cmd) {
            cmdstr = cmd;
        }
        public String getCommand() {
            return cmdstr;
        }
    }

    public enum CMDType {
        AUDIO_COMMAND,
        VIDEO_COMMAND,
        ;
        /**
         * Audio commands occupy indexes 0 to 28 and video commands 29 to 57. For example, 28 gives
         * AUDIO_COMMAND, 29 gives VIDEO_COMMAND, and 58 or -1 gives null.
         */
        public static CMDType getType(int index) {
            CMDType type = null;
            if (index >= RCMP_COMMANDS.RC_AUDIO_PLAY_DATA_INDEX.ordinal()
                    && index <= RCMP_COMMANDS.RP_AUDIO_EXIT_INDEX.ordinal()) {
                type = AUDIO_COMMAND;
            } else if (index >= RCMP_COMMANDS.RC_VIDEO_PLAY_DATA_INDEX.ordinal()
                    && index <= RCMP_COMMANDS.RP_VIDEO_EXIT_INDEX.ordinal()) {
                type = VIDEO_COMMAND;
            }
            return type;
        }
    }

    public final static String RCMP_CMD_KEY = "RCMP_CMD";
    private static ObjectCache mCache;
    /**
     * Created on first use; constructing it fills the static cache that getCMDIndex reads.
     */
    private static RCMPCmdsParser mInstance = null;
    public static RCMPCmdsParser getInstance() {
        if (mInstance == null) {
            mInstance = new RCMPCmdsParser();
        }
        return mInstance;
    }
    private RCMPCmdsParser(){
        initCMDsCache();
    }
    private void initCMDsCache() {
        mCache = new ObjectCache();
        // Maps each real command string to its index, 0 through 57; the sentinel is skipped by the
        // bound.
        for (int i = 0; i < RCMP_COMMANDS.RCMP_COMMANDS_COUNT.ordinal(); i++) {
            mCache.buildCache(RCMP_COMMANDS.values()[i].getCommand(), i);
        }
    }

    /**
     * Yields null for null input, text that is not a JSON object, or an absent key.
     */
    public static String getStringFromData(String strData, String nameKey) {
        if (strData == null) {
            return null;
        }

        String rt = null;
        try {
            JSONObject jObjFromData = new JSONObject(strData);
            rt = jObjFromData.getString(nameKey);
        } catch (JSONException e) {
            rt = null;
        }
        return rt;
    }

    /**
     * Parsing and lookup are tried separately, but both failures end in null, as does null input.
     */
    public static Integer getIntFromData(String strData, String nameKey) {
        if (strData == null) {
            return null;
        }

        Integer rt = null;
        JSONObject jObjFromData = null;

        try {
            jObjFromData = new JSONObject(strData);
        } catch (JSONException e) {
            return rt;
        }
        try {
            rt = jObjFromData.getInt(nameKey);
        } catch (JSONException e) {
            rt = null;
        }
        return rt;
    }

    public static int getCMDIndex(byte[] data) {
        // Forces the singleton into existence so mCache is built before the lookup.
        RCMPCmdsParser.getInstance();
        // The bytes are decoded with the platform default charset, the same one buildCommand
        // encodes with.
        String cmd = getStringFromData(new String(data), RCMP_CMD_KEY);
        Integer index = (Integer) mCache.getCache(cmd);
        // For example, {"RCMP_CMD":"RC_VIDEO_CMD_PLAY"} maps to 31; a string with no cached index
        // gives -1.
        if (index == null) {
            return -1;
        } else {
            return index.intValue();
        }
    }

    private static boolean validIndex(int index) {
        boolean rt = false;
        // Accepts 0 through 57 only, so -1 from getCMDIndex and the sentinel's 58 are both
        // rejected.
        if (index >= RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_PLAY_DATA_INDEX.ordinal()
                && index <= RCMPCmdsParser.RCMP_COMMANDS.RP_VIDEO_EXIT_INDEX.ordinal())  {
            rt = true;
        }
        return rt;
    }
    public static byte[] buildCommand(int index, Bundle bundle) {
        // An invalid index yields null instead of a message.
        if (!validIndex(index)) {
            return null;
        }

        JSONObject cmd = new JSONObject();

        try {
            // The command string is written first, so a bundle key equal to RCMP_CMD_KEY
            // overwrites it below.
            cmd.put(RCMP_CMD_KEY, RCMPCmdsParser.RCMP_COMMANDS.values()[index].getCommand());
        } catch (JSONException e) {
        }

        if (bundle != null) {
            Set<String> keys= bundle.keySet();
            for(String key:keys) {
                Object value = bundle.get(key);
                // Entries with a null key or value are skipped; values JSONObject refuses are
                // dropped silently. Index 31 with a bundle holding pos=100 yields an object with
                // RCMP_CMD set to RC_VIDEO_CMD_PLAY and pos set to 100.
                if (key != null && value != null) {
                    try {
                        cmd.put(key, value);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        if(ExConstants.DEBUG)debugInfo.logi(new Exception(), "cmd:" + cmd);

        // Encoded with the platform default charset, matching the decoding in getCMDIndex.
        return cmd.toString().getBytes();
    }
}
