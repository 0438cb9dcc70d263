/*
 * Runs a Task either on a newly created thread at a chosen process priority or by posting it to
 * the main looper of a context. In both cases the context is passed to the task. Overloads without
 * a context use Application.CONTEXT, so they need Application.onCreate to have run. The default
 * background priority is THREAD_PRIORITY_BACKGROUND.
 */
package net.velbeza.android.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

public class Async
{
    // execute the task on a background thread
    public static void doOnBackgroundThread(Task task)
    {
        doOnBackgroundThread(Application.CONTEXT, task);
    }

    public static void doOnBackgroundThread(Task task, int priority)
    {
        doOnBackgroundThread(Application.CONTEXT, priority, task);
    }

    public static void doOnBackgroundThread(Context context, Task task)
    {
        doOnBackgroundThread(context, Process.THREAD_PRIORITY_BACKGROUND, task);
    }

    public static void doOnBackgroundThread(Context context, int priority, Task task)
    {
        final int threadPriority = priority;
        final Context threadContext = context;
        final Task threadTask = task;

        // Each call starts its own thread with no pool or queue, so tasks run concurrently and
        // finish in no fixed order.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The priority is set from inside the new thread because the one-argument
                // Process.setThreadPriority applies to the calling thread.
                Process.setThreadPriority(threadPriority);
                threadTask.execute(threadContext);
            }
        });
        thread.start();
    }

    // execute the task on the UI thread
    public static void doOnMainThread(Task task)
    {
        doOnMainThread(Application.CONTEXT, task);
    }

    public static void doOnMainThread(Context context, Task task)
    {
        final Context threadContext = context;
        final Task threadTask = task;
        // A Handler on the main looper is created for each call, and posted tasks run in posting
        // order. When the caller is already on the UI thread, the task still waits until the
        // current message has finished.
        new Handler(threadContext.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                threadTask.execute(threadContext);
            }
        });
    }

    public interface Task
    {
        void execute(Context context);
    }
}
