/*
 * Runs named TimerTasks later on one shared daemon Timer, whose thread does not keep the JVM
 * alive; tasks remembers the latest task given for each name.
 */
package util;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class DelayRun
{
	static Timer timer = new Timer("DelayRun",true);

	static Hashtable<String,TimerTask> tasks = new Hashtable<String,TimerTask>();

	/** ms 毫秒后运行 task 一次；同名的任务还没运行时，新的代替旧的 */
	public static synchronized void delayRun(String name,TimerTask task,long ms)
	{
		// Cancelling a task that already ran has no effect, and entries stay in tasks after their
		// task runs.
		TimerTask old = tasks.put(name,task);
		if(old!=null)
			old.cancel();
		// A TimerTask can be scheduled only once, so each call needs a new task object.
		timer.schedule(task,ms);
	}
}
