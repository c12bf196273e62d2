package net.caldetra.mea.model.greenDao;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores a missing convention id (global configuration) as -1, so that a unique index over the
 * convention column treats global rows as equal and insertOrReplace replaces them.
 */
public class ConventionIdConverter implements PropertyConverter<Long, Long> {

    private static final long GLOBAL = -1L;

    @Override
    public Long convertToEntityProperty(Long databaseValue) {
        return databaseValue == null || databaseValue == GLOBAL ? null : databaseValue;
    }

    @Override
    public Long convertToDatabaseValue(Long entityProperty) {
        return entityProperty == null ? GLOBAL : entityProperty;
    }
}
