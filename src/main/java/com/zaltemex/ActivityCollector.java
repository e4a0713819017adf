/*
 * Tracks the open activities in one list guarded by a read-write lock, so activities can be added,
 * removed, or all finished together. Each change to the list takes the write lock, and the read
 * lock is never taken. finishAll empties the list from the front, finishing each activity after
 * removing it.
 */
package com.zaltemex;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ActivityCollector {
    private List<Activity> activities = new ArrayList<Activity>();
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void finishAll() {
        if(activities.size() == 0){
            return;
        }

        lock.writeLock().lock();
        while (activities.size() > 0){
            Activity activity = activities.get(0);//每次都取出第一位元素进行删除，因删除后下面的元素都会自动往上移位，所以每次都是取第一位删除即可
            activities.remove(activity);
            // The activity leaves the list before finish is called, so each pass shortens the list
            // by one until the loop ends.
            activity.finish();
        }
        lock.writeLock().unlock();
    }

    public int addActivity(Activity activity) {
        lock.writeLock().lock();
        activities.add(activity);
        lock.writeLock().unlock();

        return activities.size();
    }

    public void removeActivity(Activity activity) {
        lock.writeLock().lock();
        activities.remove(activity);
        lock.writeLock().unlock();
    }
}
