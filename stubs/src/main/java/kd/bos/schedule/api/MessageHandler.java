// Stand-in for the Kingdee Cosmic platform: the handler of a scheduled job's messages.
package kd.bos.schedule.api;

public interface MessageHandler {
}
