/*
 * Runs a queue of asynchronous tasks one after another and reports a single outcome to one result
 * handler. Tasks are queued with addAsyncTask, and execute starts the head. Each task signals
 * completion by calling next on the shared handler. That removes the head and runs the following
 * task, or delivers the value as the final result once the queue is empty. Tasks never receive the
 * previous value, so only the last value passed to next becomes the result. Passing an Exception
 * to next, or throwing synchronously from a task, ends the run through the failure path.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class AsyncHelper {
    public interface CallApiResultHandler<T> {
        void onResult(Exception err, T result);
    }

    public interface AsyncExecutionHandler {
        void next(Object v);
    }

    public interface AsyncExecutionTask {
        void execute(AsyncExecutionHandler handler) throws InvocationTargetException, IllegalAccessException;
    }

    public static class AsyncExecutionContext {
        private final CallApiResultHandler finallyHandler;
        private final AsyncExecutionHandler taskHandler;
        private final ArrayList<AsyncExecutionTask> tasks;

        AsyncExecutionContext(CallApiResultHandler cb) {
            this.finallyHandler = cb;
            this.tasks = new ArrayList<>();
            this.taskHandler = new AsyncExecutionHandler() {
                @Override
                public void next(Object val) {
                    if (val instanceof Exception) {
                        fail((Exception) val);
                        return;
                    }
                    if (tasks.isEmpty()) {
                        ok(val);
                        return;
                    }
                    // Example: queue [A, B] and execute(x) runs A; A calls next(v1), so A is
                    // removed and B runs; B calls next(v2), so B is removed and execute(v2) sees
                    // an empty queue and reports v2.
                    tasks.remove(0);
                    execute(val);
                }
            };
        }

        boolean hasPendingTask() {
            return !this.tasks.isEmpty();
        }

        void execute(Object param) {
            // With no queued tasks the initial param itself becomes the successful result.
            if (this.tasks.isEmpty()) {
                this.ok(param);
                return;
            }
            try {
                AsyncExecutionTask task = this.tasks.get(0);
                task.execute(taskHandler);
            } catch (Exception e) {
                this.fail(e);
            }
        }

        void addAsyncTask(AsyncExecutionTask task) {
            this.tasks.add(task);
        }

        private void ok(Object value) {
            this.finallyHandler.onResult(null, value);
        }

        private void fail(Exception err) {
            this.finallyHandler.onResult(err, null);
        }
    }
}
