/*
 * Fans an Activity's lifecycle and menu callbacks out to a list of attached Worker objects. A host
 * activity builds a Foreman with itself and registers workers through addWorker, which hands each
 * worker the activity right away through onAttach. The host then forwards its callbacks to the
 * matching Foreman methods, most of which call the same-named Worker method on every worker in the
 * order the workers were added. Apart from the activity reference and the Bundle or Menu passed
 * along, Foreman shares no state with its workers.
 */
package com.ixdedex.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

public class Foreman {

    private Activity activity;
    /**
     * Kept in registration order, and every forwarding loop walks it front to back, so earlier
     * workers always see a callback first.
     */
    private List<Worker> workerList;

    private boolean onCreateCalled = false;

    public Foreman(Activity activity) {
        this.activity = activity;
        this.workerList = new ArrayList<Worker>();
    }

    /**
     * The worker is attached at once, so its onAttach runs before any onCreate forwarded later.
     * Duplicates are not filtered: adding the same worker twice makes it receive each forwarded
     * callback twice.
     */
    public void addWorker(Worker worker) {
        if (onCreateCalled) {
            throw new IllegalStateException("Unable to add new workers once onCreate has been called");
        }

        workerList.add(worker);
        worker.onAttach(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        for (Worker worker : workerList) {
            worker.onCreate(savedInstanceState);
        }
    }

    public void onCreateOptionsMenu(Menu menu) {
        for (Worker worker : workerList) {
            worker.onCreateOptionsMenu(menu);
        }
    }

    public void onSyncToolbarMenu(Menu menu) {
        for (Worker worker : workerList) {
            worker.onSyncToolbarMenu(menu);
        }
    }

    public void onStart() {
        for (Worker worker : workerList) {
            worker.onStart();
        }
    }

    public void onRestart() {
        for (Worker worker : workerList) {

        }
    }

    public void onResume() {
        for (Worker worker : workerList) {
            worker.onResume();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (Worker worker : workerList) {
            worker.onSaveInstanceState(outState);
        }
    }

    public void onPause() {
        for (Worker worker : workerList) {
            worker.onPause();
        }
    }

    public void onStop() {
        for (Worker worker : workerList) {
            worker.onStop();
        }
    }

    public void onDestroy() {
        for (Worker worker : workerList) {
            worker.onDestroy();
        }
    }

    /**
     * Callbacks every worker must implement. They are named after the Activity callbacks Foreman
     * forwards, plus onAttach, which addWorker calls once per registration.
     */
    public static interface Worker {
        public void onAttach(Activity activity);
        public void onCreate(Bundle savedInstanceState);
        public void onCreateOptionsMenu(Menu menu);
        public void onSyncToolbarMenu(Menu menu);
        public void onStart();
        public void onRestart();
        public void onResume();
        public void onSaveInstanceState(Bundle outState);
        public void onPause();
        public void onStop();
        public void onDestroy();
    }
}
