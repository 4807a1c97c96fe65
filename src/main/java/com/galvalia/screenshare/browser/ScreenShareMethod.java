/*
 * Defines integer codes for client message states such as data sent, received, status, file
 * transfer and call results; custom codes start at 100.
 */
package com.galvalia.screenshare.browser;

public class ScreenShareMethod {
//客户端方法中状态定义
    public final static int DIRECT_MESSAGE_DATA = 1;				//发送数据给远程连接时状态
    public final static int DATA_REMOTE = 2;				//发送数据给远程连接时状态
    public final static int DATA_RECEIVED = 3;				//接收到数据时状态
    public final static int DATA_STATUS = 4;				//状态信息
    public final static int DATA_FILE = 5;					//文件传输
    public final static int METHOD_RESULT = 6;			//远程调用结果
    public final static int ON_FILE_SENT = 7;			//文件传送完成
    public final static int DATA_CUSTOM = 100;		//开发人员用户自定义消息常量从这个位置开始
}
