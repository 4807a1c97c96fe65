/*
 * Gathers the string keys, command names, action strings, notification IDs and integer event codes
 * used by the remote-control video player and controller. It is a holder of static values only: it
 * has no methods and no instance state, and every member except VIDEO_THUMBNAIL_PATH is a
 * compile-time constant. Code that sends and code that receives a message or key must both refer
 * to the same field here. Changing a value in one place therefore changes it everywhere that uses
 * the constant, but not in any place that spells out the literal text instead.
 */
package com.spring.remotecontrolmediaplayer.entity;

public class VideoEntity {
	

	/**
	 * Each of these key strings has the same value as its field name. Lookups compare the exact
	 * text, so two keys must never share a value, or one entry would overwrite the other.
	 */
	public static final String MEDIA_INFO_DATA = "MEDIA_INFO_DATA";
	
	public static final String VIDEO_THUMBNAIL_EXTRA = "VIDEO_THUMBNAIL_EXTRA";

	/**
	 * These three saved-state keys differ only in their last segment (LIST, CURINDEX, VIEW_INFO).
	 * They stay distinct, so all three entries can be stored side by side under one bundle or map.
	 */
	public static final String SAVED_INSTANCE_VIDEO_CONTROLLER_MODEL_LIST="SAVED_INSTANCE_VIDEO_CONTROLLER_MODEL_LIST";
	public static final String SAVED_INSTANCE_VIDEO_CONTROLLER_MODEL_CURINDEX="SAVED_INSTANCE_VIDEO_CONTROLLER_MODEL_CURINDEX";
	public static final String SAVED_INSTANCE_VIDEO_CONTROLLER_VIEW_INFO="SAVED_INSTANCE_VIDEO_CONTROLLER_VIEW_INFO";
	
	/**
	 * The free and pro player actions share one prefix and differ only in the free or pro segment.
	 * A receiver registered for one of them does not match the other.
	 */
	public static final String VIDEO_PLAYER_FREE_ACTION = "com.galvalia.remotecontrol.mediaplayer.player.video.free.VIEW";
	public static final String VIDEO_PLAYER_PRO_ACTION = "com.galvalia.remotecontrol.mediaplayer.player.video.pro.VIEW";
	/**
	 * There are four notification IDs: 7930 and 7932 are the free and pro controller IDs, and 7931
	 * and 7933 are the free and pro player IDs. All four are distinct, so the players' and
	 * controllers' notifications cannot replace one another.
	 */
	public static final int ID_FREE_VIDEO_PLAYER_NOTIFICATION = 7931;
	public static final int ID_PRO_VIDEO_PLAYER_NOTIFICATION = 7933;
	public static final int ID_FREE_VIDEO_CONTROLLER_NOTIFICATION = 7930;
	public static final int ID_PRO_VIDEO_CONTROLLER_NOTIFICATION = 7932;
	/**
	 * Unlike the other members, this field is not final. Any class can reassign it at runtime, so
	 * code should read it when the path is needed. The value is a relative path beginning with a
	 * dot-prefixed directory, so the location it names depends on the base directory the caller
	 * resolves it against.
	 */
	public static String VIDEO_THUMBNAIL_PATH=".spring_rcmp/video.jpg";
	
	/**
	 * These actions are the remote variant of the player and the pro and free variants of the
	 * controller. Together with the two player actions above they make five distinct action
	 * strings under one shared prefix.
	 */
	public static final String VIDEO_PLAYER_REMOTE_ACTION = "com.galvalia.remotecontrol.mediaplayer.player.video.remote.VIEW";
	public static final String VIDEO_CONTROLLER_PRO_ACTION = "com.galvalia.remotecontrol.mediaplayer.controller.video.pro.VIEW";
	public static final String VIDEO_CONTROLLER_FREE_ACTION = "com.galvalia.remotecontrol.mediaplayer.controller.video.free.VIEW";
	
	/**
	 * The MEDIADATA_LIST_REMOTE value extends MEDIADATA_LIST with a suffix, so an exact-match
	 * lookup never confuses the two. A prefix match would match both.
	 */
	public static final String MEDIADATA_LIST="MEDIADATA_LIST";
	public static final String MEDIADATA_LIST_REMOTE="MEDIADATA_LIST_REMOTE";
	
	

	/**
	 * Each RC_VIDEO_CMD_ value equals its field name, so the command text carried in a message is
	 * the identifier itself. Adding a command means choosing a value not used by any other field
	 * in this set or in the RP_ set.
	 */
	public static final String RC_VIDEO_CMD_LAUNCHED_ACK="RC_VIDEO_CMD_LAUNCHED_ACK";
	public static final String RC_VIDEO_CMD_INFO="RC_VIDEO_CMD_INFO";
	public static final String RC_VIDEO_CMD_PLAY_DATA="RC_VIDEO_CMD_PLAY_DATA";
	public static final String RC_VIDEO_CMD_PAUSE="RC_VIDEO_CMD_PAUSE";
	public static final String RC_VIDEO_CMD_PLAY="RC_VIDEO_CMD_PLAY";
	public static final String RC_VIDEO_CMD_SEEK="RC_VIDEO_CMD_SEEK";
	public static final String RC_VIDEO_CMD_STOP="RC_VIDEO_CMD_STOP";
	/**
	 * Both command sets define an HB_REQ and HB_ACK pair and a LAUNCHED_ACK. The RC_ and RP_
	 * prefixes keep these values different, so a receiver matching exact strings can tell which
	 * set a command came from.
	 */
	public static final String RC_VIDEO_CMD_HB_REQ="RC_VIDEO_CMD_HB_REQ";
	public static final String RC_VIDEO_CMD_HB_ACK="RC_VIDEO_CMD_HB_ACK";
	public static final String RC_VIDEO_CMD_MONITOR_VOLUME="RC_VIDEO_CMD_MONITOR_VOLUME";
	public static final String RC_VIDEO_CMD_INFO_TO_RP="RC_VIDEO_CMD_INFO_TO_RP";
	public static final String RC_VIDEO_CMD_CLOSE="RC_VIDEO_CMD_CLOSE";
	public static final String RC_VIDEO_CMD_VOLUME_REQ="RC_VIDEO_CMD_VOLUME_REQ";
	public static final String RC_VIDEO_CMD_REQ_RP_TO_FOREGROUND="RC_VIDEO_CMD_REQ_RP_TO_FOREGROUND";	
	public static final String RC_VIDEO_CMD_REQ_RP_EXIT="RC_VIDEO_CMD_REQ_RP_EXIT";
	

	/**
	 * The RP_VIDEO_CMD_ values also equal their field names. Because none of them begins with RC_,
	 * no value here can equal one in the RC_ set.
	 */
	public static final String RP_VIDEO_CMD_DURATION="RP_VIDEO_CMD_DURATION";
	public static final String RP_VIDEO_CMD_NEXT="RP_VIDEO_CMD_NEXT";
	public static final String RP_VIDEO_CMD_PLAYINFO="RP_VIDEO_CMD_PLAYINFO";
	public static final String RP_VIDEO_CMD_PREVIOUS="RP_VIDEO_CMD_PREVIOUS";
	public static final String RP_VIDEO_CMD_STATE="RP_VIDEO_CMD_STATE";
	public static final String RP_VIDEO_CMD_LAUNCHED_ACK="RP_VIDEO_CMD_LAUNCHED_ACK";
	public static final String RP_VIDEO_CMD_HB_ACK="RP_VIDEO_CMD_HB_ACK";
	public static final String RP_VIDEO_CMD_HB_REQ="RP_VIDEO_CMD_HB_REQ";
	public static final String RP_VIDEO_CMD_EXIT="RP_VIDEO_CMD_EXIT";
	public static final String RP_VIDEO_CMD_ERROR="RP_VIDEO_CMD_ERROR";
	public static final String RP_VIDEO_CMD_VOLUME_INFO="RP_VIDEO_CMD_VOLUME_INFO";
	public static final String RP_VIDEO_CMD_REQ_RC_TO_FOREGROUND="RP_VIDEO_CMD_REQ_RC_TO_FOREGROUND";	
	public static final String RP_VIDEO_CMD_PREPARED="RP_VIDEO_CMD_PREPARED";
	public static final String RP_VIDEO_CMD_REQ_URL="RP_VIDEO_CMD_REQ_URL";
	

	/**
	 * The player event codes run without gaps from 3090 to 3134, one per field, giving 45 codes.
	 * Java rejects duplicate constant labels in one switch, so a switch over these codes fails to
	 * compile if two of them are made equal.
	 */
	public static final int EVENT_VIDEO_PLAYER_LAUNCHED= 3090;
	public static final int EVENT_VIDEO_PLAYER_PLAY_DATA= 3091;
	public static final int EVENT_VIDEO_PLAYER_PLAY= 3092;
	public static final int EVENT_VIDEO_PLAYER_PAUSE= 3093;
	public static final int EVENT_VIDEO_PLAYER_NEXT= 3094;
	public static final int EVENT_VIDEO_PLAYER_PREVIOUS= 3095;
	public static final int EVENT_VIDEO_PLAYER_SKIP= 3096;
	public static final int EVENT_VIDEO_PLAYER_REWIND= 3097;
	public static final int EVENT_VIDEO_PLAYER_STOP= 3098;
	public static final int EVENT_VIDEO_PLAYER_SEEK= 3099;
	public static final int EVENT_VIDEO_PLAYER_UPDATE_UI= 3100;
	public static final int EVENT_VIDEO_PLAYER_STATECHANGED= 3101;
	public static final int EVENT_VIDEO_PLAYER_SETVOLUME= 3102;
	public static final int EVENT_VIDEO_PLAYER_HB_REQ= 3103;
	public static final int EVENT_VIDEO_PLAYER_HB_ACK= 3104;
	public static final int EVENT_VIDEO_PLAYER_ERROR= 3105;
	public static final int EVENT_VIDEO_PLAYER_PREPARED= 3106;
	public static final int EVENT_VIDEO_PLAYER_VOLUMECHANGED= 3107;
	public static final int EVENT_VIDEO_PLAYER_BUFFERING= 3108;
	public static final int EVENT_VIDEO_PLAYER_INFO_UPDATED= 3109;
	public static final int EVENT_VIDEO_PLAYER_GET_CURPOS= 3110;
	public static final int EVENT_VIDEO_PLAYER_UI_READY= 3111;
	public static final int EVENT_VIDEO_PLAYER_RESTART_MEDIAPLAYER= 3112;
	public static final int EVENT_VIDEO_PLAYER_RESUME= 3113;
	public static final int EVENT_VIDEO_PLAYER_THUMBNAIL_RECEIVED= 3114;
	public static final int EVENT_VIDEO_PLAYER_RCLAUNCHED= 3115;
	public static final int EVENT_VIDEO_PLAYER_MEDIASIZEKNOWN= 3116;
	public static final int EVENT_VIDEO_PLAYER_SURFACECHANGED= 3117;
	public static final int EVENT_VIDEO_PLAYER_SURFACEDESTROYED= 3118;
	public static final int EVENT_VIDEO_PLAYER_NEWINTENT= 3119;
	public static final int EVENT_VIDEO_PLAYER_ACTIVITY_PAUSED= 3120;
	public static final int EVENT_VIDEO_PLAYER_COMPLETION= 3121;
	public static final int EVENT_VIDEO_PLAYER_SINGLETAPED= 3122;
	public static final int EVENT_VIDEO_PLAYER_DOUBLETAPED= 3123;
	public static final int EVENT_VIDEO_PLAYER_MONITOR_VOLUME= 3124;
	public static final int EVENT_VIDEO_PLAYER_CONN_LOST= 3125;
	public static final int EVENT_VIDEO_PLAYER_CONTROLLER_EXITED= 3126;
	public static final int EVENT_VIDEO_PLAYER_UI_HIDDEN= 3127;
	public static final int EVENT_VIDEO_PLAYER_UI_SHOWN= 3128;
	public static final int EVENT_VIDEO_PLAYER_RELAUNCHED= 3129;
	/**
	 * The name is kept exactly as spelled. Code refers to the field by this identifier, so
	 * renaming it means changing every reference.
	 */
	public static final int EVENT_VIDEO_PLAYER_TO_FROEGROUND= 3130;
	public static final int EVENT_VIDEO_PLAYER_EXT_INFO= 3131;
	public static final int EVENT_VIDEO_PLAYER_CALL_RC= 3132;
	public static final int EVENT_VIDEO_PLAYER_TO_EXIT= 3133;
	/**
	 * This is the highest player code. The next unused value after it is 3135, and a new code
	 * placed there keeps the range free of gaps and duplicates.
	 */
	public static final int EVENT_VIDEO_PLAYER_EXIT= 3134;
	
	
	/**
	 * The controller event codes run without gaps from 360 to 394, giving 35 codes. This range
	 * does not overlap 3090 to 3134, so no controller code can equal a player code.
	 */
	public static final int EVENT_VIDEO_CONTROLLER_LAUNCHED= 360;
	public static final int EVENT_VIDEO_CONTROLLER_SHOW_SEARCH_VIEW= 361;
	public static final int EVENT_VIDEO_CONTROLLER_MEDIAINFO= 362;
	public static final int EVENT_VIDEO_CONTROLLER_PLAY_DATA= 363;
	public static final int EVENT_VIDEO_CONTROLLER_PLAY= 364;
	public static final int EVENT_VIDEO_CONTROLLER_PAUSE= 365;
	public static final int EVENT_VIDEO_CONTROLLER_NEXT= 366;
	public static final int EVENT_VIDEO_CONTROLLER_PREVIOUS= 367;
	public static final int EVENT_VIDEO_CONTROLLER_SKIP= 368;
	public static final int EVENT_VIDEO_CONTROLLER_REWIND= 369;
	public static final int EVENT_VIDEO_CONTROLLER_STOP= 370;
	public static final int EVENT_VIDEO_CONTROLLER_SEEK= 371;
	public static final int EVENT_VIDEO_CONTROLLER_UPDATE_STATE= 372;
	public static final int EVENT_VIDEO_CONTROLLER_PREPARED= 373;
	public static final int EVENT_VIDEO_CONTROLLER_SETVOLUME= 374;
	public static final int EVENT_VIDEO_CONTROLLER_ERRORINFO= 375;
	public static final int EVENT_VIDEO_CONTROLLER_UPDATE_PROGRESS= 376;
	public static final int EVENT_VIDEO_CONTROLLER_PLAYER_EXITED= 377;
	public static final int EVENT_VIDEO_CONTROLLER_HB_REQ= 378;
	public static final int EVENT_VIDEO_CONTROLLER_HB_ACK= 379;
	/**
	 * CLOSEPLAYER (380) and CLOSE_PLAYER (393) are separate codes whose names differ only by the
	 * underscore. A handler that matches one of them does not receive the other.
	 */
	public static final int EVENT_VIDEO_CONTROLLER_CLOSEPLAYER= 380;
	public static final int EVENT_VIDEO_CONTROLLER_STREAMING_READY= 381;
	public static final int EVENT_VIDEO_CONTROLLER_SEND_PLAYDATA= 382;
	public static final int EVENT_VIDEO_CONTROLLER_REQ_URL= 383;
	public static final int EVENT_VIDEO_CONTROLLER_RPLAUNCHED= 384;
	public static final int EVENT_VIDEO_CONTROLLER_VOLUMEPANE_SHOWN= 385;
	public static final int EVENT_VIDEO_CONTROLLER_CONN_LOST= 386;
	public static final int EVENT_VIDEO_CONTROLLER_UI_HIDDEN= 387;
	public static final int EVENT_VIDEO_CONTROLLER_UI_SHOWN= 388;
	public static final int EVENT_VIDEO_CONTROLLER_RELAUNCHED= 389;
	public static final int EVENT_VIDEO_CONTROLLER_TO_FROEGROUND= 390;
	public static final int EVENT_VIDEO_CONTROLLER_DESTRORYED= 391;
	public static final int EVENT_VIDEO_CONTROLLER_ONBACK= 392;
	public static final int EVENT_VIDEO_CONTROLLER_CLOSE_PLAYER= 393;
	/**
	 * This is the highest controller code. The next free value is 395, which still lies far below
	 * the player range that starts at 3090.
	 */
	public static final int EVENT_VIDEO_CONTROLLER_EXIT= 394;
	
}
