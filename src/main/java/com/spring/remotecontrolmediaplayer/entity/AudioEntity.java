/*
 * Holds the shared vocabulary of the audio controller and audio player. It covers keys for saving
 * and restoring controller state, command strings exchanged between the two sides, integer event
 * codes, notification IDs, intent extra keys, intent action strings and a thumbnail path. The
 * class declares no methods or instance fields, and every member is static. All members but the
 * thumbnail path are final. Command strings are split by prefix: RP_ for those received from the
 * player and RC_ for those sent to it, so no constant in one set can equal one in the other. Event
 * codes fall into two blocks that don't overlap: controller events from 10 to 44 and player events
 * from 1040 to 1084.
 */
package com.spring.remotecontrolmediaplayer.entity;

public class AudioEntity {
	
	/********keys for save/restore state********/
	public static final String SAVED_INSTANCE_AUDIO_CONTROLLER_MODEL_CURINDEX = "SAVED_INSTANCE_AUDIO_CONTROLLER_MODEL_CURINDEX";
	/**
	 * The three save/restore keys are distinct strings, so values stored under them in one
	 * container never overwrite one another.
	 */
	public static final String SAVED_INSTANCE_AUDIO_CONTROLLER_MODEL_LIST = "SAVED_INSTANCE_AUDIO_CONTROLLER_MODEL_LIST";
	public static final String SAVED_INSTANCE_AUDIO_CONTROLLER_VIEW_INFO = "SAVED_INSTANCE_AUDIO_CONTROLLER_VIEW_INFO";
	
	/********commands received from Player********/
	public static final String RP_AUDIO_CMD_LAUNCHED_ACK = "RP_AUDIO_CMD_LAUNCHED_ACK";
	/**
	 * This heartbeat pair has RC_ counterparts below whose values differ only in the prefix. Code
	 * that matches a received command must compare the whole string, not the part after the
	 * prefix.
	 */
	public static final String RP_AUDIO_CMD_HB_REQ = "RP_AUDIO_CMD_HB_REQ";
	public static final String RP_AUDIO_CMD_HB_ACK = "RP_AUDIO_CMD_HB_ACK";
	public static final String RP_AUDIO_CMD_ERROR = "RP_AUDIO_CMD_ERROR";
	public static final String RP_AUDIO_CMD_DURATION = "RP_AUDIO_CMD_DURATION";
	public static final String RP_AUDIO_CMD_PLAYINFO = "RP_AUDIO_CMD_PLAYINFO";
	public static final String RP_AUDIO_CMD_STATE = "RP_AUDIO_CMD_STATE";
	public static final String RP_AUDIO_CMD_REQ_URL = "RP_AUDIO_CMD_REQ_URL";
	public static final String RP_AUDIO_CMD_VOLUME_INFO = "RP_AUDIO_CMD_VOLUME_INFO";
	public static final String RP_AUDIO_CMD_PREVIOUS = "RP_AUDIO_CMD_PREVIOUS";
	public static final String RP_AUDIO_CMD_NEXT = "RP_AUDIO_CMD_NEXT";
	public static final String RP_AUDIO_CMD_REQ_RC_TO_FOREGROUND = "RP_AUDIO_CMD_REQ_RC_TO_FOREGROUND";
	public static final String RP_AUDIO_CMD_EXIT = "RP_AUDIO_CMD_EXIT";
	public static final String RP_AUDIO_CMD_PREPARED = "RP_AUDIO_CMD_PREPARED";
	
	/********commands sent to Player********/
	public static final String RC_AUDIO_CMD_INFO_TO_RP = "RC_AUDIO_CMD_INFO_TO_RP";
	/**
	 * Each value repeats its constant's name exactly, so a command string seen at runtime maps
	 * straight back to the constant that holds it.
	 */
	public static final String RC_AUDIO_CMD_HB_REQ = "RC_AUDIO_CMD_HB_REQ";
	public static final String RC_AUDIO_CMD_HB_ACK = "RC_AUDIO_CMD_HB_ACK";
	public static final String RC_AUDIO_CMD_INFO = "RC_AUDIO_CMD_INFO";
	public static final String RC_AUDIO_CMD_VOLUME_REQ = "RC_AUDIO_CMD_VOLUME_REQ";
	public static final String RC_AUDIO_CMD_MONITOR_VOLUME = "RC_AUDIO_CMD_MONITOR_VOLUME";
	public static final String RC_AUDIO_CMD_CLOSE = "RC_AUDIO_CMD_CLOSE";
	public static final String RC_AUDIO_CMD_LAUNCHED_ACK = "RC_AUDIO_CMD_LAUNCHED_ACK";
	public static final String RC_AUDIO_CMD_PLAY_DATA = "RC_AUDIO_CMD_PLAY_DATA";
	public static final String RC_AUDIO_CMD_SEEK = "RC_AUDIO_CMD_SEEK";
	public static final String RC_AUDIO_CMD_PAUSE = "RC_AUDIO_CMD_PAUSE";
	public static final String RC_AUDIO_CMD_PLAY = "RC_AUDIO_CMD_PLAY";
	public static final String RC_AUDIO_CMD_STOP = "RC_AUDIO_CMD_STOP";
	public static final String RC_AUDIO_CMD_REQ_RP_TO_FOREGROUND = "RC_AUDIO_CMD_REQ_RP_TO_FOREGROUND";
	public static final String RC_AUDIO_CMD_REQ_RP_EXIT = "RC_AUDIO_CMD_REQ_RP_EXIT";
	
	/********message flags********/
	public static final int EVENT_AUDIO_CONTROLLER_LAUNCHED = 10;
	/**
	 * Controller event codes run without gaps from 10 to 44. No value from 45 to 1039 is used
	 * anywhere in this class.
	 */
	public static final int EVENT_AUDIO_CONTROLLER_SHOW_SEARCH_VIEW = 11;
	public static final int EVENT_AUDIO_CONTROLLER_MEDIAINFO = 12;
	public static final int EVENT_AUDIO_CONTROLLER_PLAY_DATA = 13;
	public static final int EVENT_AUDIO_CONTROLLER_PLAY = 14;
	public static final int EVENT_AUDIO_CONTROLLER_PAUSE = 15;
	public static final int EVENT_AUDIO_CONTROLLER_NEXT = 16;
	public static final int EVENT_AUDIO_CONTROLLER_PREVIOUS = 17;
	public static final int EVENT_AUDIO_CONTROLLER_SKIP = 18;
	public static final int EVENT_AUDIO_CONTROLLER_REWIND = 19;
	public static final int EVENT_AUDIO_CONTROLLER_STOP = 20;
	public static final int EVENT_AUDIO_CONTROLLER_SEEK = 21;
	public static final int EVENT_AUDIO_CONTROLLER_UPDATE_STATE = 22;
	public static final int EVENT_AUDIO_CONTROLLER_PREPARED = 23;
	public static final int EVENT_AUDIO_CONTROLLER_SETVOLUME = 24;
	public static final int EVENT_AUDIO_CONTROLLER_ERRORINFO = 25;
	public static final int EVENT_AUDIO_CONTROLLER_UPDATE_PROGRESS = 26;
	public static final int EVENT_AUDIO_CONTROLLER_PLAYER_EXITED = 27;
	public static final int EVENT_AUDIO_CONTROLLER_HB_REQ = 28;
	public static final int EVENT_AUDIO_CONTROLLER_HB_ACK = 29;
	public static final int EVENT_AUDIO_CONTROLLER_CLOSEPLAYER = 30;
	public static final int EVENT_AUDIO_CONTROLLER_STREAMING_READY = 31;
	public static final int EVENT_AUDIO_CONTROLLER_SEND_PLAYDATA = 32;
	public static final int EVENT_AUDIO_CONTROLLER_REQ_URL = 33;
	public static final int EVENT_AUDIO_CONTROLLER_RPLAUNCHED = 34;
	public static final int EVENT_AUDIO_CONTROLLER_VOLUMEPANE_SHOWN = 35;
	public static final int EVENT_AUDIO_CONTROLLER_CONN_LOST = 36;
	public static final int EVENT_AUDIO_CONTROLLER_UI_HIDDEN = 37;
	public static final int EVENT_AUDIO_CONTROLLER_UI_SHOWN = 38;
	public static final int EVENT_AUDIO_CONTROLLER_RELAUNCHED = 39;
	public static final int EVENT_AUDIO_CONTROLLER_TO_FROEGROUND = 40;
	
	/**
	 * This group continues at 41, right after 40 above, so controller codes stay contiguous
	 * despite the blank line.
	 */
	public static final int EVENT_AUDIO_CONTROLLER_DESTRORYED = 41;
	public static final int EVENT_AUDIO_CONTROLLER_ONBACK = 42;
	public static final int EVENT_AUDIO_CONTROLLER_CLOSE_PLAYER = 43;
	public static final int EVENT_AUDIO_CONTROLLER_EXIT = 44;
	
	/**
	 * Player codes start at 1040, far above the controller block, so one switch can handle both
	 * blocks without duplicate case labels.
	 */
	public static final int EVENT_AUDIO_PLAYER_LAUNCHED = 1040;
	public static final int EVENT_AUDIO_PLAYER_PLAY_DATA = 1041;
	public static final int EVENT_AUDIO_PLAYER_PLAY = 1042;
	public static final int EVENT_AUDIO_PLAYER_PAUSE = 1043;
	public static final int EVENT_AUDIO_PLAYER_NEXT = 1044;
	public static final int EVENT_AUDIO_PLAYER_PREVIOUS = 1045;
	public static final int EVENT_AUDIO_PLAYER_SKIP = 1046;
	/**
	 * Numbering jumps here from 1046 to 1053. The values 1047 to 1052 are unassigned, so a new
	 * code placed in that gap duplicates nothing.
	 */
	public static final int EVENT_AUDIO_PLAYER_REWIND = 1053;
	public static final int EVENT_AUDIO_PLAYER_STOP = 1054;
	public static final int EVENT_AUDIO_PLAYER_SEEK = 1055;
	public static final int EVENT_AUDIO_PLAYER_UPDATE_UI = 1056;
	public static final int EVENT_AUDIO_PLAYER_STATECHANGED = 1057;
	public static final int EVENT_AUDIO_PLAYER_SETVOLUME = 1058;
	public static final int EVENT_AUDIO_PLAYER_HB_REQ = 1059;
	public static final int EVENT_AUDIO_PLAYER_HB_ACK = 1060;
	public static final int EVENT_AUDIO_PLAYER_ERROR = 1061;
	public static final int EVENT_AUDIO_PLAYER_PREPARED = 1062;
	public static final int EVENT_AUDIO_PLAYER_VOLUMECHANGED = 1063;
	public static final int EVENT_AUDIO_PLAYER_BUFFERING = 1064;
	public static final int EVENT_AUDIO_PLAYER_INFO_UPDATED = 1065;
	public static final int EVENT_AUDIO_PLAYER_GET_CURPOS = 1066;
	public static final int EVENT_AUDIO_PLAYER_UI_READY = 1067;
	public static final int EVENT_AUDIO_PLAYER_RESTART_MEDIAPLAYER = 1068;
	public static final int EVENT_AUDIO_PLAYER_RESUME = 1069;
	public static final int EVENT_AUDIO_PLAYER_THUMBNAIL_RECEIVED = 1070;
	public static final int EVENT_AUDIO_PLAYER_RCLAUNCHED = 1071;
	public static final int EVENT_AUDIO_PLAYER_NEWINTENT = 1072;
	public static final int EVENT_AUDIO_PLAYER_COMPLETION = 1073;
	public static final int EVENT_AUDIO_PLAYER_MONITOR_VOLUME = 1074;
	public static final int EVENT_AUDIO_PLAYER_CONN_LOST = 1075;
	public static final int EVENT_AUDIO_PLAYER_CONTROLLER_EXITED = 1076;
	public static final int EVENT_AUDIO_PLAYER_UI_HIDDEN = 1077;
	public static final int EVENT_AUDIO_PLAYER_UI_SHOWN = 1078;
	public static final int EVENT_AUDIO_PLAYER_RELAUNCHED = 1079;
	public static final int EVENT_AUDIO_PLAYER_TO_FROEGROUND = 1080;
	public static final int EVENT_AUDIO_PLAYER_EXT_INFO = 1081;
	public static final int EVENT_AUDIO_PLAYER_CALL_RC = 1082;
	public static final int EVENT_AUDIO_PLAYER_TO_EXIT = 1083;
	/**
	 * This is the highest event code in the class. A new player event can take 1085 without
	 * clashing with any code here.
	 */
	public static final int EVENT_AUDIO_PLAYER_EXIT = 1084;
	
	/*****************notification IDs for AudioController & AudioPlayer********************/
	public static final int ID_FREE_AUDIO_CONTROLLER_NOTIFICATION = 6930;
	/**
	 * The four notification IDs are consecutive, 6930 to 6933, and all differ. Posting a
	 * notification under one of them therefore never replaces one shown under another.
	 */
	public static final int ID_FREE_AUDIO_PLAYER_NOTIFICATION = 6931;
	public static final int ID_PRO_AUDIO_CONTROLLER_NOTIFICATION = 6932;
	public static final int ID_PRO_AUDIO_PLAYER_NOTIFICATION = 6933;
	
	/**********for Intent************/
	public static final String MEDIADATA_LIST = "MEDIADATA_LIST";
	/**
	 * These extra keys are distinct from each other and from the save/restore keys, so both kinds
	 * can share one Bundle without collisions.
	 */
	public static final String MEDIA_INFO_DATA = "MEDIA_INFO_DATA";
	
	/**********intent actions for Audio Player & Controller************/
	public static final String AUDIO_PLAYER_FREE_ACTION = "com.galvalia.remotecontrol.mediaplayer.player.audio.free.VIEW";
	/**
	 * There are free and pro actions for both player and controller, plus one remote player
	 * action. All five strings differ, and Android matches intent actions by exact string, so a
	 * filter declaring one won't receive intents sent with another.
	 */
	public static final String AUDIO_PLAYER_PRO_ACTION = "com.galvalia.remotecontrol.mediaplayer.player.audio.pro.VIEW";
	public static final String AUDIO_CONTROLLER_FREE_ACTION = "com.galvalia.remotecontrol.mediaplayer.controller.audio.free.VIEW";
	public static final String AUDIO_CONTROLLER_PRO_ACTION = "com.galvalia.remotecontrol.mediaplayer.controller.audio.pro.VIEW";
	public static final String AUDIO_PLAYER_REMOTE_ACTION = "com.galvalia.remotecontrol.mediaplayer.player.audio.remote.VIEW";
	
    /**
     * Extra key under which a thumbnail travels in an intent, kept apart from the path below.
     */
    public static final String AUDIO_THUMBNAIL_EXTRA = "AUDIO_THUMBNAIL_EXTRA";
    
    /**
     * The path is a relative location built by concatenating two literals when the class loads.
     * The field is not final, so an assignment anywhere changes the value every later reader sees.
     */
    public static String AUDIO_THUMBNAIL_PATH = ".spring_rcmp/" + "auidio.jpg";
}
