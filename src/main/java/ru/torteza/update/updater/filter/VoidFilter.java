package ru.torteza.update.updater.filter;

import ru.torteza.update.updater.UpdateItem;

/**
 * Пустой фильтр, то есть все файлы разрешены
 */
public class VoidFilter implements Filter {

    @Override
    public boolean isAllow(final UpdateItem file) {
        // The item is never read, so even null is allowed.
        return true;
    }

}
