/*
 * Plain data holder whose public fields are read and written directly, with no logic.
 */
package com.demo.base_core.tcp;

public class TcpMessage {
    /** 事件时间戳 */
    public double timestamp;

    /** 命令类型 */
    public String type;

    /** 命令结果 */
    public boolean success;

    /** 命令执行消息 */
    public String message;

    public String list_type;

    public String folder_path;

    public int count;

    public int files_count;
}
