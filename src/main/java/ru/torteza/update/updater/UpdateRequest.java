package ru.torteza.update.updater;

import java.io.File;
import java.util.List;

import ru.torteza.update.updater.filter.Filter;

/**
 * What a caller queues on UpdateHandler.
 */
public class UpdateRequest {

    private final StateListener stateListener;
    private final UpdateStore updateStore;
    private final File appDir;
    private final File updateDir;
    private final File list;
    private final List<String> items;
    private final Filter filter;
    private final UpdateControl updateControl;

    /**
     * @param list local file that keeps the store's nlist.xml.gz
     * @param items names of the files to update, or null (empty) to update the whole list
     */
    public UpdateRequest(StateListener stateListener, UpdateStore updateStore, File appDir, File updateDir, File list,
            List<String> items, Filter filter, UpdateControl updateControl) {
        this.stateListener = stateListener;
        this.updateStore = updateStore;
        this.appDir = appDir;
        this.updateDir = updateDir;
        this.list = list;
        this.items = items;
        this.filter = filter;
        this.updateControl = updateControl;
    }

    public StateListener getStateListener() {
        return stateListener;
    }

    public UpdateStore getUpdateStore() {
        return updateStore;
    }

    public File getAppDir() {
        return appDir;
    }

    public File getUpdateDir() {
        return updateDir;
    }

    public File getList() {
        return list;
    }

    public List<String> getItems() {
        return items;
    }

    public Filter getFilter() {
        return filter;
    }

    public UpdateControl getUpdateControl() {
        return updateControl;
    }
}
