// Stand-in for the yoyozo support library, which no registry serves: SMSMain only declares a table of these.
package yoyozo.queue;

public class FileQueue
{
}
