package ru.torteza.update.updater.filter;

import ru.torteza.update.updater.UpdateItem;

/**
 * Фильтр для файлов, позволяет исключить из списка обновления не 
 * интересующие и (или) вредоносные файлы
 * или исключить все файлы кроме тех которые нужны
 */
public interface Filter {
    /**
     * Decided separately for each item; VoidFilter answers true for every item, allowing all.
     */
    public boolean isAllow(final UpdateItem file);
}
